#!/usr/bin/env python3
"""fake-stalker.py: a STAND-IN FOR TESTING, not a real service.

A small Stalker/Ministra middleware portal on 127.0.0.1 for the app's tests and drives.
It answers only MAC 00:1A:79:12:AB:CD with serial 123456N654321. Its channels, guide
(yesterday to tomorrow), catch-up, films and series are generated; its media are short
ffmpeg clips cached in --media and looped.
Usage: python3 stubs/fake-stalker.py [--port 8720] [--media DIR] [--token-seconds N]
Admin: /admin/expire (tokens expire now), /admin/end (every session ends), /admin/state.
Request and answer shapes: /work/shared/notes/fake-stalker.md.
"""
import argparse, colorsys, json, os, secrets, struct, subprocess, sys, threading, time, zlib
from datetime import datetime, timedelta
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote, urlsplit
from zoneinfo import ZoneInfo

MAC, SERIAL, PAGE, EPG_PAGE, CLIP, LONGEST = "00:1A:79:12:AB:CD", "123456N654321", 14, 10, 10, 5400
# id, number, name, genre, archive hours, colour, logo (w, h, box, rgba) or None
CHANNELS = [
    ("101", 1, "Harbour News", "1", 72, "c03030", (400, 200, (40, 50, 360, 150), (200, 40, 40, 255))),
    ("102", 2, "Metro Weather", "1", 24, "30a040", (256, 256, (0, 0, 256, 256), (20, 24, 60, 255))),
    ("103", 3, "Arena Sport", "2", 48, "3050d0", (300, 120, (30, 20, 270, 100), (255, 255, 255, 255))),
    ("104", 4, "Cinema Classic", "3", 0, "e08020", (180, 240, (20, 20, 160, 220), (224, 128, 32, 255))),
    ("105", 5, "Kids Corner", "4", 0, "9040c0", None),
    ("106", 6, "Late Lounge", "5", 0, "20a0a0", (200, 200, (30, 30, 170, 170), (32, 160, 160, 255))),
]
GENRES = [("1", "News", 0), ("2", "Sports", 0), ("3", "Movies", 0), ("4", "Kids", 0), ("5", "Adult", 1)]
SHOWS = {"1": ["Morning Report", "World Desk", "City Bulletin", "Market Watch", "Late Edition", "Headlines"],
         "2": ["Match Day", "Sport Desk", "Goals Tonight", "Race Review", "Training Ground"],
         "3": ["Feature Film", "Classic Matinee", "Director's Cut", "Silver Screen"],
         "4": ["Cartoon Club", "Story Time", "Puzzle Park", "Animal Friends"], "5": ["Late Lounge", "Night Talk"]}
PATTERNS = [[60, 60, 60], [30, 30, 60, 60], [30, 60, 30, 30, 30], [90, 30, 60]]  # minutes, each 3 h
ADJ = ["Silent", "Crimson", "Distant", "Broken", "Golden", "Hidden", "Last", "Northern", "Wild", "Velvet"]
NOUN = ["Harbour", "Signal", "Garden", "Winter", "River", "Mirror", "Highway", "Orchard", "Summit", "Tide"]
EPISODES = ["Arrival", "The Letter", "Crossroads", "Storm", "Return", "Last Light"]
NUMBERS = ["One", "Two", "Three", "Four"]
# VOD: (category id, title, censored, kind, count)
VOD_CATS = [("10", "Action", 0, "vod", 8), ("11", "Drama", 0, "vod", 18), ("12", "Comedy", 0, "vod", 6),
            ("19", "Adult", 1, "vod", 80), ("20", "Drama Series", 0, "series", 5), ("29", "Adult Series", 1, "series", 3)]
SERIES_NAMES = {"20": ["Silver Creek", "The Night Watch", "Garden Street", "Red Canyon", "Coastal Station"],
                "29": ["Night Desk", "Blue Room", "Late Shift"]}


def titles():
    """Every film and series, generated: {id: item dict without links}."""
    out, i = {}, 0
    for cat, _, censored, kind, count in VOD_CATS:
        for n in range(1, count + 1):
            if kind == "series":
                tid, name = f"{2000 + int(cat[1]) * 100 + n}", SERIES_NAMES[cat][n - 1]
            elif censored:
                tid, name = f"{1900 + n}", f"After Hours {n}"
            else:
                tid, name, i = f"{1000 + i}", f"{ADJ[i % 10]} {NOUN[(3 * i + i // 10) % 10]}", i + 1
            out[tid] = {"id": tid, "name": name, "o_name": name, "category_id": cat, "censored": censored,
                        "kind": kind, "year": str(1990 + int(tid) % 34), "time": "10", "rating_imdb": f"{5 + int(tid) % 5}.{int(tid) % 10}",
                        "description": f"{name}: a made-up title of this test portal.", "director": "", "actors": ""}
    return out


TITLES = titles()


def seasons_of(tid):
    return 2 if TITLES[tid]["category_id"] == "20" else 1


def episode_name(tid, season, ep):
    return f"Paper {NUMBERS[ep - 1]}" if TITLES[tid]["censored"] else EPISODES[(int(tid) + season + ep) % 6]


class S:
    port, media, ttl = 8720, "/tmp/fake-stalker-media", 3600
    tokens, links, handshakes, lock = {}, set(), 0, threading.Lock()


def host():
    return f"http://127.0.0.1:{S.port}"


# ---- the guide: every 3 h block is split by one of PATTERNS, so any window gives the same programmes
def programmes(ch, a, b):
    today = int(time.time()) // 86400 * 86400
    a, b = max(a, today - 86400 - 43200), min(b, today + 2 * 86400 + 43200)
    t, out = a - a % 10800, []
    while t < b:
        for m in PATTERNS[(t // 10800 + int(ch)) % 4]:
            if t + m * 60 > a and t < b:
                out.append((t, t + m * 60))
            t += m * 60
    return out


def channel(ch_id):
    return next((c for c in CHANNELS if c[0] == ch_id), None)


def prog(c, start, stop, tz):
    now, names = time.time(), SHOWS[c[3]]
    name = names[(start // 1800 + c[1]) % len(names)]
    archived = int(c[4] > 0 and stop <= now and start >= now - c[4] * 3600)
    fmt = lambda t, f: datetime.fromtimestamp(t, tz).strftime(f)
    return {"id": str(start * 1000 + int(c[0])), "ch_id": c[0], "name": name, "descr": f"{name} on {c[2]}.",
            "time": fmt(start, "%Y-%m-%d %H:%M:%S"), "time_to": fmt(stop, "%Y-%m-%d %H:%M:%S"),
            "duration": stop - start, "start_timestamp": start, "stop_timestamp": stop,
            "t_time": fmt(start, "%H:%M"), "t_time_to": fmt(stop, "%H:%M"), "real_id": f"{c[0]}_{start}",
            "category": dict((g[0], g[1]) for g in GENRES)[c[3]], "director": "", "actor": "",
            "mark_memo": 0, "mark_archive": archived}


# ---- pictures: PNG written by hand
def png(w, h, rows):
    chunk = lambda k, d: struct.pack(">I", len(d)) + k + d + struct.pack(">I", zlib.crc32(k + d))
    raw = b"".join(b"\0" + r for r in rows)
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 6, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw, 6)) + chunk(b"IEND", b""))


def logo_png(c):
    w, h, (l, t, r, b), rgba = c[6]
    clear, on = b"\0\0\0\0", bytes(rgba)
    return png(w, h, [clear * l + on * (r - l) + clear * (w - r) if t <= y < b else clear * w for y in range(h)])


def poster_png(tid):
    hue = (int(tid) * 0.137) % 1
    top, low = [bytes(int(v * 255) for v in colorsys.hsv_to_rgb(hue, 0.6, x)) + b"\xff" for x in (0.85, 0.45)]
    return png(200, 300, [(top if y < 210 else low) * 200 for y in range(300)])


# ---- media: one 10 s clip per colour, looped by ffmpeg; longer files are cached copies
def ffmpeg(*args):
    subprocess.run(["ffmpeg", "-nostdin", "-loglevel", "error", "-y", *args], check=True)


def clip(colour):
    path = os.path.join(S.media, f"clip-{colour}.ts")
    with S.lock:
        if not os.path.exists(path):
            ffmpeg("-f", "lavfi", "-i", f"color=c=0x{colour}:s=320x180:r=25:d={CLIP}", "-f", "lavfi",
                   "-i", f"sine=f=440:d={CLIP}:sample_rate=22050", "-c:v", "libx264", "-preset", "ultrafast",
                   "-g", "25", "-pix_fmt", "yuv420p", "-c:a", "aac", "-b:a", "32k", "-ac", "1",
                   "-f", "mpegts", path + ".part")
            os.replace(path + ".part", path)
    return path


def looped(colour, secs, ext):
    src, path = clip(colour), os.path.join(S.media, f"{colour}-{secs}.{ext}")
    with S.lock:
        if not os.path.exists(path):
            extra = ["-bsf:a", "aac_adtstoasc", "-movflags", "+faststart", "-f", "mp4"] if ext == "mp4" else ["-f", "mpegts"]
            ffmpeg("-stream_loop", str(secs // CLIP), "-i", src, "-c", "copy", "-t", str(secs), *extra, path + ".part")
            os.replace(path + ".part", path)
    return path


class H(BaseHTTPRequestHandler):
    def log_message(self, *a):
        pass

    def send(self, code, body, ctype="application/json", extra=()):
        if not isinstance(body, bytes):
            body = (body if isinstance(body, str) else json.dumps(body)).encode()
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        for k, v in extra:
            self.send_header(k, v)
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self):
        u = urlsplit(self.path)
        q = {k: v[0] for k, v in parse_qs(u.query, keep_blank_values=True).items()}
        p = u.path
        try:
            if p.endswith("/load.php") or p.endswith("/portal.php"):
                return self.portal(q)
            if p.startswith("/admin/"):
                return self.admin(p[7:])
            part = p.rsplit("/", 1)[-1].split(".")[0]
            if p.startswith("/logos/") and channel(part) and channel(part)[6]:
                return self.send(200, logo_png(channel(part)), "image/png")
            if p.startswith("/posters/") and part in TITLES:
                return self.send(200, poster_png(part), "image/png")
            if p.split("/")[1] in ("live", "archive", "vod") and q.get("play_token") not in S.links:
                return self.send(403, "no such link\n", "text/plain")
            if p.startswith("/live/") and channel(part):
                return self.live(channel(part))
            if p.startswith("/archive/") and channel(part):
                length = max(60, min(int(q["duration"]), int(time.time()) - int(q["start"])))
                path = looped(channel(part)[5], LONGEST, "ts")  # served up to the loop that ends past length
                size = os.path.getsize(path)
                return self.file(path, "video/mp2t", min(size, -(-length // CLIP) * size * CLIP // LONGEST // 188 * 188))
            if p.startswith("/vod/") and part.split(":")[0] in TITLES:
                c = CHANNELS[int(part.split(":")[-1]) % len(CHANNELS)]
                return self.file(looped(c[5], 600, "mp4"), "video/mp4")
            self.send(404, "not found\n", "text/plain")
        except (BrokenPipeError, ConnectionResetError):
            pass

    def admin(self, what):
        if what == "expire":
            for t in S.tokens.values():
                t["at"] = 0
        elif what == "end":
            S.tokens.clear()
        elif what != "state":
            return self.send(404, {"error": "unknown admin path"})
        self.send(200, {"tokens": len(S.tokens), "handshakes": S.handshakes, "token_seconds": S.ttl})

    def live(self, c):
        self.send_response(200)
        self.send_header("Content-Type", "video/mp2t")
        self.end_headers()
        proc = subprocess.Popen(["ffmpeg", "-nostdin", "-loglevel", "error", "-re", "-stream_loop", "-1",
                                 "-i", clip(c[5]), "-c", "copy", "-f", "mpegts", "-"], stdout=subprocess.PIPE)
        try:
            while chunk := proc.stdout.read1(65536):
                self.wfile.write(chunk)
        finally:
            proc.kill()
            proc.wait()

    def file(self, path, ctype, size=None):
        size, rng = size or os.path.getsize(path), self.headers.get("Range", "")
        a, b = 0, size - 1
        if rng.startswith("bytes="):
            x, _, y = rng[6:].split(",")[0].partition("-")
            a, b = (int(x), min(int(y), size - 1) if y else size - 1) if x else (size - int(y), size - 1)
            if a >= size:
                return self.send(416, b"", ctype, [("Content-Range", f"bytes */{size}")])
        self.send_response(206 if rng else 200)
        self.send_header("Content-Type", ctype)
        self.send_header("Accept-Ranges", "bytes")
        self.send_header("Content-Length", str(b - a + 1))
        if rng:
            self.send_header("Content-Range", f"bytes {a}-{b}/{size}")
        self.end_headers()
        with open(path, "rb") as f:
            f.seek(a)
            left = b - a + 1
            while left > 0 and (chunk := f.read(min(65536, left))):
                self.wfile.write(chunk)
                left -= len(chunk)

    # ---- load.php
    def portal(self, q):
        kind, action = q.get("type", ""), q.get("action", "")
        cookies = dict(kv.strip().partition("=")[::2] for kv in self.headers.get("Cookie", "").split(";") if "=" in kv)
        mac = unquote(cookies.get("mac", ""))
        try:
            tz = ZoneInfo(unquote(cookies.get("timezone", "UTC")) or "UTC")
        except Exception:
            tz = ZoneInfo("UTC")
        denied = lambda: self.send(200, "Authorization failed.", "text/html")
        print(f"fake-stalker: {kind} {action}", file=sys.stderr, flush=True)
        if mac.upper() != MAC:
            return denied()
        if (kind, action) == ("stb", "handshake"):
            tok = secrets.token_hex(16).upper()
            S.tokens[tok], S.handshakes = {"at": time.time(), "ok": False}, S.handshakes + 1
            return self.send(200, {"js": {"token": tok, "random": secrets.token_hex(20)}})
        auth = self.headers.get("Authorization", "")
        tok = S.tokens.get(auth[7:].strip()) if auth.startswith("Bearer ") else None
        if not tok or time.time() - tok["at"] > S.ttl or not (tok["ok"] or action == "get_profile"):
            return denied()
        if (kind, action) == ("stb", "get_profile"):
            if q.get("sn", "") != SERIAL:
                S.tokens.pop(auth[7:].strip(), None)
                return denied()
            tok["ok"] = True
            return self.send(200, {"js": {"id": "7001", "name": "Test Box", "mac": MAC, "status": 0, "blocked": "0",
                                          "stb_type": q.get("stb_type", "MAG250"), "serial_number": SERIAL,
                                          "locale": "en_GB.utf8", "default_timezone": "UTC", "watchdog_timeout": 120,
                                          "timeslot": 60, "storages": {}}})
        js = self.answer(kind, action, q, tz)
        if js is None:
            return self.send(404, {"js": None, "error": f"unknown type/action {kind}/{action}"})
        self.send(200, {"js": js})

    def answer(self, kind, action, q, tz):
        now = int(time.time())
        if action == "get_main_info":
            end = datetime.fromtimestamp(now + 365 * 86400, tz).strftime("%Y-%m-%d %H:%M:%S")
            return {"mac": MAC, "phone": "", "fname": "Test Account", "end_date": end, "tariff_plan": "Full"}
        if (kind, action) == ("watchdog", "get_events"):
            return {"data": {"msgs": 0, "additional_services_on": "1"}}
        if kind == "itv" and action == "get_genres":
            return [{"id": "*", "title": "All", "alias": "All", "censored": 0}] + [
                {"id": g, "title": t, "alias": t.lower(), "censored": c, "number": i + 1} for i, (g, t, c) in enumerate(GENRES)]
        if kind == "itv" and action in ("get_all_channels", "get_ordered_list"):
            rows = [self.chan(c) for c in CHANNELS if q.get("genre", "*") in ("*", "", c[3])]
            return self.page(rows, q) if action == "get_ordered_list" else {
                "total_items": len(rows), "max_page_items": len(rows), "selected_item": 0, "cur_page": 0, "data": rows}
        if kind == "itv" and action == "create_link":
            c = channel(q.get("cmd", "").rstrip("_").rsplit("/", 1)[-1])
            return self.link(c and f"/live/{c[0]}.ts?", c and c[0])
        if action == "get_short_epg":
            c = channel(q.get("ch_id", ""))
            return [prog(c, *s, tz) for s in programmes(c[0], now, now + 2 * 86400)[:int(q.get("size") or 10)]] if c else []
        if action == "get_epg_info":
            end = now + int(q.get("period") or 3) * 3600
            return {"data": {c[0]: [prog(c, *s, tz) for s in programmes(c[0], now, end)] for c in CHANNELS}}
        if action == "get_simple_data_table":
            c = channel(q.get("ch_id", ""))
            if not c:
                return {"total_items": 0, "max_page_items": EPG_PAGE, "selected_item": 0, "cur_page": 0, "data": []}
            day = datetime.strptime(q.get("date") or datetime.fromtimestamp(now, tz).strftime("%Y-%m-%d"), "%Y-%m-%d")
            a = int(day.replace(tzinfo=tz).timestamp())
            b = int((day + timedelta(days=1)).replace(tzinfo=tz).timestamp())
            rows = [prog(c, s, e, tz) for s, e in programmes(c[0], a, b) if s >= a]
            at = next((i for i, r in enumerate(rows) if r["start_timestamp"] <= now < r["stop_timestamp"]), -1)
            if int(q.get("p") or 0) == 0:
                q = dict(q, p=str(at // EPG_PAGE + 1 if at >= 0 else 1))
            out = self.page(rows, q, EPG_PAGE)
            out["selected_item"] = at % EPG_PAGE + 1 if at // EPG_PAGE + 1 == out["cur_page"] else 0
            return out
        if kind == "tv_archive" and action == "create_link":
            pid = int("".join(ch for ch in q.get("cmd", "").rsplit("/", 1)[-1] if ch.isdigit()) or 0)
            c, start = channel(str(pid % 1000)), pid // 1000
            span = c and next((s for s in programmes(c[0], start, start + 1) if s[0] == start), None)
            if not span or not prog(c, *span, tz)["mark_archive"]:
                return {"id": str(pid), "cmd": "", "error": "nothing_to_play"}
            return dict(self.link(f"/archive/{c[0]}.ts?start={start}&duration={span[1] - start}&", str(pid)), storage_id="1")
        if kind in ("vod", "series") and action == "get_categories":
            return [{"id": "*", "title": "All", "alias": "*", "censored": 0}] + [
                {"id": i, "title": t, "alias": t.lower(), "censored": c} for i, t, c, k, _ in VOD_CATS if k == kind]
        if kind in ("vod", "series") and action == "get_ordered_list":
            return self.page(self.vod_rows(kind, q), q)
        if kind == "vod" and action == "create_link":
            media = q.get("cmd", "").rsplit("/", 1)[-1].removesuffix(".mpg")
            return self.link(media.split(":")[0] in TITLES and f"/vod/{media}.mp4?", media)
        return None

    def chan(self, c):
        return {"id": c[0], "name": c[2], "number": str(c[1]), "cmd": f"ffrt http://localhost/ch/{c[0]}_",
                "tv_genre_id": c[3], "logo": f"{host()}/logos/{c[0]}.png" if c[6] else "", "xmltv_id": f"ch{c[0]}.test",
                "tv_archive": int(c[4] > 0), "tv_archive_duration": c[4], "archive": int(c[4] > 0),
                "censored": int(c[3] == "5"), "use_http_tmp_link": "1", "status": 1, "hd": 1}

    def link(self, path, ident):
        if not path:
            return {"id": ident or "", "cmd": "", "error": "nothing_to_play"}
        token = secrets.token_hex(8)
        S.links.add(token)
        return {"id": ident, "cmd": f"ffmpeg {host()}{path}play_token={token}", "streamer_id": 0,
                "link_id": len(S.links), "load": 0, "error": ""}

    def vod_rows(self, kind, q):
        tid, season = q.get("movie_id", ""), q.get("season_id", "0").rsplit(":", 1)[-1]
        if kind == "series" and tid in TITLES:
            t = TITLES[tid]
            base = {"screenshot_uri": f"{host()}/posters/{tid}.png", "category_id": t["category_id"],
                    "censored": t["censored"], "year": t["year"], "time": t["time"]}
            if season in ("", "0"):
                return [dict(base, id=f"{tid}:{n}", name=f"Season {n}", is_season=1, season_number=str(n),
                             series=list(range(1, 5)), cmd="") for n in range(1, seasons_of(tid) + 1)]
            return [dict(base, id=f"{tid}:{season}:{e}", name=episode_name(tid, int(season), e), is_episode=1,
                         season_number=season, series_number=str(e), cmd=f"/media/{tid}:{season}:{e}.mpg")
                    for e in range(1, 5)] if 1 <= int(season) <= seasons_of(tid) else []
        cat, words = q.get("category", "*"), q.get("search", "").lower().split()
        return [dict({k: v for k, v in t.items() if k != "kind"}, is_series=int(t["kind"] == "series"), screenshot_uri=f"{host()}/posters/{i}.png",
                     cmd="" if t["kind"] == "series" else f"/media/{i}.mpg")
                for i, t in TITLES.items() if t["kind"] == kind and cat in ("*", "", t["category_id"])
                and all(w in t["name"].lower() for w in words)]

    def page(self, rows, q, size=PAGE):
        p = max(1, int(q.get("p") or 1))
        return {"total_items": len(rows), "max_page_items": size, "selected_item": 0, "cur_page": p,
                "data": rows[(p - 1) * size:p * size]}


if __name__ == "__main__":
    ap = argparse.ArgumentParser(description="Stalker portal stand-in for tests")
    ap.add_argument("--port", type=int, default=8720)
    ap.add_argument("--media", default="/tmp/fake-stalker-media")
    ap.add_argument("--token-seconds", type=int, default=3600)
    a = ap.parse_args()
    S.port, S.media, S.ttl = a.port, a.media, a.token_seconds
    os.makedirs(S.media, exist_ok=True)
    server = ThreadingHTTPServer(("127.0.0.1", S.port), H)
    server.daemon_threads = True
    print(f"fake-stalker: {host()}/stalker_portal/c/ (MAC {MAC}, serial {SERIAL})", file=sys.stderr, flush=True)
    server.serve_forever()
