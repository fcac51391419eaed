#!/usr/bin/env python3
"""fake-stalker.py: a STAND-IN FOR TESTING, not a real service.

A small Stalker/Ministra middleware portal on 127.0.0.1 for the app's tests and drives.
It answers only MAC 00:1A:79:12:AB:CD with serial 123456N654321. Its channels, guide
(yesterday to tomorrow), catch-up, films and series are generated; its media are short
ffmpeg clips cached in --media and looped.
Usage: python3 stubs/fake-stalker.py [--port 8720] [--media DIR] [--token-seconds N]
Admin: /admin/expire (tokens expire now), /admin/end (every session ends), /admin/state.
A play token that create_link gives opens only the stream it was made for, while its session lasts.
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
            out[tid] = {"id": tid, "name": name, "category_id": cat, "censored": censored, "kind": kind,
                        "year": str(1990 + int(tid) % 34), "rating_imdb": f"{5 + int(tid) % 5}.{int(tid) % 10}",
                        "description": f"{name}: a made-up title of this test portal."}
    return out


TITLES = titles()


def seasons_of(tid):
    return 2 if TITLES[tid]["category_id"] == "20" else 1


def episode_name(tid, season, ep):
    return f"Paper {NUMBERS[ep - 1]}" if TITLES[tid]["censored"] else EPISODES[(int(tid) + season + ep) % 6]


class State:
    port, media, ttl = 8720, "/tmp/fake-stalker-media", 3600
    tokens, links, handshakes, lock = {}, {}, 0, threading.Lock()  # links: play token -> (session, link)


def host():
    return f"http://127.0.0.1:{State.port}"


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


def prog(c, start, stop):
    name = SHOWS[c[3]][(start // 1800 + c[1]) % len(SHOWS[c[3]])]
    return {"id": str(start * 1000 + int(c[0])), "name": name, "descr": f"{name} on {c[2]}.",
            "start_timestamp": start, "stop_timestamp": stop}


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
    path = os.path.join(State.media, f"clip-{colour}.ts")
    with State.lock:
        if not os.path.exists(path):
            ffmpeg("-f", "lavfi", "-i", f"color=c=0x{colour}:s=320x180:r=25:d={CLIP}", "-f", "lavfi",
                   "-i", f"sine=f=440:d={CLIP}:sample_rate=22050", "-c:v", "libx264", "-preset", "ultrafast",
                   "-g", "25", "-pix_fmt", "yuv420p", "-c:a", "aac", "-b:a", "32k", "-ac", "1",
                   "-f", "mpegts", path + ".part")
            os.replace(path + ".part", path)
    return path


def looped(colour, secs, ext):
    src, path = clip(colour), os.path.join(State.media, f"{colour}-{secs}.{ext}")
    with State.lock:
        if not os.path.exists(path):
            extra = ["-bsf:a", "aac_adtstoasc", "-movflags", "+faststart", "-f", "mp4"] if ext == "mp4" else ["-f", "mpegts"]
            ffmpeg("-stream_loop", str(secs // CLIP), "-i", src, "-c", "copy", "-t", str(secs), *extra, path + ".part")
            os.replace(path + ".part", path)
    return path


class Handler(BaseHTTPRequestHandler):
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
            session, link = State.links.get(q.get("play_token"), (None, None))
            if p.split("/")[1] in ("live", "archive", "vod") and (link != self.path or session not in State.tokens):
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
            for t in State.tokens.values():
                t["at"] = 0
        elif what == "end":
            State.tokens.clear()
        elif what != "state":
            return self.send(404, {"error": "unknown admin path"})
        self.send(200, {"tokens": len(State.tokens), "handshakes": State.handshakes, "token_seconds": State.ttl})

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
            State.tokens[tok], State.handshakes = {"at": time.time(), "ok": False}, State.handshakes + 1
            return self.send(200, {"js": {"token": tok}})
        auth = self.headers.get("Authorization", "")
        self.session = auth[7:].strip() if auth.startswith("Bearer ") else None
        tok = State.tokens.get(self.session)
        if not tok or time.time() - tok["at"] > State.ttl or not (tok["ok"] or action == "get_profile"):
            return denied()
        if (kind, action) == ("stb", "get_profile"):
            if q.get("sn", "") != SERIAL:
                State.tokens.pop(self.session, None)
                return denied()
            tok["ok"] = True
            return self.send(200, {"js": {"id": "7001", "name": "Test Box"}})
        js = self.answer(kind, action, q, tz)
        if js is None:
            return self.send(404, {"js": None, "error": f"unknown type/action {kind}/{action}"})
        self.send(200, {"js": js})

    def answer(self, kind, action, q, tz):
        now = int(time.time())
        if kind == "itv" and action == "get_genres":
            return [{"id": "*", "title": "All"}] + [{"id": g, "title": t} for g, t, _ in GENRES]
        if kind == "itv" and action == "get_all_channels":
            return {"data": [self.chan(c) for c in CHANNELS]}
        if kind == "itv" and action == "create_link":
            c = channel(q.get("cmd", "").rstrip("_").rsplit("/", 1)[-1])
            return self.link(c and f"/live/{c[0]}.ts?")
        if kind == "epg" and action == "get_simple_data_table":
            c = channel(q.get("ch_id", ""))
            if not c:
                return {"total_items": 0, "max_page_items": EPG_PAGE, "data": []}
            day = datetime.strptime(q.get("date", ""), "%Y-%m-%d")
            a = int(day.replace(tzinfo=tz).timestamp())
            b = int((day + timedelta(days=1)).replace(tzinfo=tz).timestamp())
            return self.page([prog(c, s, e) for s, e in programmes(c[0], a, b) if s >= a], q, EPG_PAGE)
        if kind == "tv_archive" and action == "create_link":
            pid = int("".join(ch for ch in q.get("cmd", "").rsplit("/", 1)[-1] if ch.isdigit()) or 0)
            c, start = channel(str(pid % 1000)), pid // 1000
            span = c and next((s for s in programmes(c[0], start, start + 1) if s[0] == start), None)
            if not span or not (c[4] > 0 and span[1] <= now and start >= now - c[4] * 3600):
                return self.link(None)
            return self.link(f"/archive/{c[0]}.ts?start={start}&duration={span[1] - start}&")
        if kind in ("vod", "series") and action == "get_categories":
            return [{"id": "*", "title": "All", "censored": 0}] + [
                {"id": i, "title": t, "censored": c} for i, t, c, k, _ in VOD_CATS if k == kind]
        if kind in ("vod", "series") and action == "get_ordered_list":
            return self.page(self.vod_rows(kind, q), q)
        if kind == "vod" and action == "create_link":
            media = q.get("cmd", "").rsplit("/", 1)[-1].removesuffix(".mpg")
            tid = media.split(":")[0]  # a film's id, or a series' "<id>:<season>:<episode>"
            there = tid in TITLES and (media == tid if TITLES[tid]["kind"] == "vod" else
                                       media in {f"{tid}:{n}:{e}" for n in range(1, seasons_of(tid) + 1) for e in range(1, 5)})
            return self.link(there and f"/vod/{media}.mp4?")
        return None

    def chan(self, c):
        return {"id": c[0], "name": c[2], "number": str(c[1]), "cmd": f"ffrt http://localhost/ch/{c[0]}_",
                "tv_genre_id": c[3], "logo": f"{host()}/logos/{c[0]}.png" if c[6] else "", "xmltv_id": f"ch{c[0]}.test",
                "tv_archive": int(c[4] > 0), "tv_archive_duration": c[4]}

    def link(self, path):
        """A play token for path, kept with the session that asked for it."""
        if not path:
            return {"cmd": "", "error": "nothing_to_play"}
        token = secrets.token_hex(8)
        State.links[token] = (self.session, f"{path}play_token={token}")
        return {"cmd": f"ffmpeg {host()}{State.links[token][1]}", "error": ""}

    def vod_rows(self, kind, q):
        tid, season = q.get("movie_id", ""), q.get("season_id", "0").rsplit(":", 1)[-1]
        if kind == "series" and tid in TITLES:
            if season == "0":
                return [{"name": f"Season {n}", "season_number": str(n)} for n in range(1, seasons_of(tid) + 1)]
            return [{"id": f"{tid}:{season}:{e}", "name": episode_name(tid, int(season), e), "series_number": str(e),
                     "time": "10", "cmd": f"/media/{tid}:{season}:{e}.mpg"}
                    for e in range(1, 5)] if 1 <= int(season) <= seasons_of(tid) else []
        cat, words = q.get("category", "*"), q.get("search", "").lower().split()
        return [dict({k: v for k, v in t.items() if k not in ("kind", "censored")}, screenshot_uri=f"{host()}/posters/{i}.png",
                     cmd="" if t["kind"] == "series" else f"/media/{i}.mpg")
                for i, t in TITLES.items() if t["kind"] == kind and cat in ("*", t["category_id"])
                and all(w in t["name"].lower() for w in words)]

    def page(self, rows, q, size=PAGE):
        p = max(1, int(q.get("p") or 1))
        return {"total_items": len(rows), "max_page_items": size, "data": rows[(p - 1) * size:p * size]}


if __name__ == "__main__":
    ap = argparse.ArgumentParser(description="Stalker portal stand-in for tests")
    ap.add_argument("--port", type=int, default=8720)
    ap.add_argument("--media", default="/tmp/fake-stalker-media")
    ap.add_argument("--token-seconds", type=int, default=3600)
    a = ap.parse_args()
    State.port, State.media, State.ttl = a.port, a.media, a.token_seconds
    os.makedirs(State.media, exist_ok=True)
    server = ThreadingHTTPServer(("127.0.0.1", State.port), Handler)
    server.daemon_threads = True
    print(f"fake-stalker: {host()}/stalker_portal/c/ (MAC {MAC}, serial {SERIAL})", file=sys.stderr, flush=True)
    server.serve_forever()
