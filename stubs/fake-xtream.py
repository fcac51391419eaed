#!/usr/bin/env python3
"""fake-xtream.py: a STAND-IN FOR TESTING, not a real provider. A small made-up Xtream-Codes-style IPTV
provider that the app's tests and drives read (`--server`, `--xtream URL demo demo`, `--m3u URL`).
Python standard library plus the ffmpeg CLI, which makes the media once (cached in --media).

  python3 stubs/fake-xtream.py [--port 8700] [--backup-port 8701] [--broken-port 8702] [--stall-refuse] [--media DIR]

One process serves the main, backup and broken addresses (a port of 0 is not served), on 127.0.0.1 only.
Credentials demo/demo. Any path may be prefixed with /big for a big generated catalogue (--bigcatalogue).
The broken address: the account has run out, live streams open only as HLS (.m3u8), Demo Two never opens,
and the channels' guide ids match nothing in the XMLTV (their names do).
"""
import argparse, calendar, json, os, random, re, select, struct, subprocess, sys, tempfile, threading, time, zlib
from functools import lru_cache
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse
from xml.sax.saxutils import escape, quoteattr

USER = PASS = "demo"
NUMS = "One Two Three Four Five Six Seven Eight Nine".split()
TROUBLE = {90: ("Demo Forbidden", 403), 91: ("Demo Refused", 401)}  # only in /m3u/ok.m3u
COLOURS = ["2060c0", "c03020", "20a040", "c0a020", "8030b0", "20a0a0", "d06010", "606060", "b02070", "3040f0",
           "70b020", "a05030"]
ADJ = "Silver Quiet Hidden Golden Northern Distant Burning Paper Winter Secret Midnight Crimson Little Endless Hollow Bright".split()
NOUN = "Harbour Garden Signal Orchard Tide Meadow River Station Mirror Compass Letter Island Canyon Bridge Forest Valley".split()
POOLS = {"1": ["Morning Coffee", "The Garden Hour", "Cooking at Home", "City Lights", "Wild Coasts", "Quiz Time",
               "The Late Film", "Mountain Rail", "Weather Watch", "Night Talk"],
         "2": ["Premier League: Harbour City v Rivertown", "Premier League: Northgate v Eastfield", "Tennis: Open Final",
               "Cycling: Mountain Stage", "Basketball: Bay Stars v Lake Hawks", "Formula 1: Grand Prix"],
         "F1": ["Formula 1: Practice", "Formula 1: Qualifying", "Formula 1: Grand Prix", "Formula 1: Race Review"],
         "3": ["News at the Hour", "Business Today", "World Report", "Weather Watch"],
         "4": ["Cartoon Club", "Story Time", "Little Builders", "Animal Friends"],
         "5": ["After Hours", "Late Night Lounge", "Night Moves"],
         "LS": ["Formula 1: Night Race Replay", "Premier League: Late Kick-off", "Boxing: Midnight Bout"]}
DAY = 86400
FILM_SECS = 634
EXTRA = {}  # series id -> episodes added by /add-episode
STATE = {"six": 0, "eight": ("stall", 0, 0)}  # Demo Six's last start; Demo Eight's (phase, refuse until, last seen)
LOCK = threading.Lock()
ARGS = None
SERVERS = {}


def gen_title(n, lead="The "):
    return f"{lead}{ADJ[n % 16]} {NOUN[n // 16 % 16]}" + (f" {n // 256 + 1}" if n >= 256 else "")


def slug(name):
    return re.sub(r"\W", "", name.lower()) + ".demo"


@lru_cache(None)
def catalog(big):
    """Everything the provider lists, made up once per mode: categories, channels, films, series."""
    live_cats = [("1", "Demo"), ("2", "Sports"), ("3", "News"), ("4", "Kids"), ("5", "Adults Only")]
    chans = []

    def ch(name, cat, epg, archive=1, pool=None):
        chans.append(dict(id=len(chans) + 1, name=name, cat=cat, epg=epg, archive=archive, pool=pool or cat))
    for i, n in enumerate(NUMS, 1):
        ch("Demo " + n, "1", f"demo{i}.demo")
    ch("Demo Nine HD", "1", "demo9.demo"); ch("Demo Nine FHD", "1", "demo9.demo")
    ch("Sports One", "2", slug("Sports One")); ch("Sports Two", "2", slug("Sports Two"))
    ch("Racing Live", "2", slug("Racing Live"), pool="F1")
    for n in ("News Now", "World News"): ch(n, "3", slug(n))
    for n in ("Kids Club", "Cartoon Time"): ch(n, "4", slug(n), 0)
    for n in ("After Dark 18", "Night Owl 18", "Velvet 18"): ch(n, "5", slug(n), 0)
    ch("Late Sports Night", "5", slug("Late Sports Night"), 0, "LS")
    vod_cats = [("101", "Demo Movies 1"), ("102", "Demo Movies 2"), ("103", "Action"), ("104", "Comedy"),
                ("105", "Drama"), ("106", "Family Night"), ("107", "Documentaries"), ("108", "Adult Films")]
    counts = [12, 10, 10, 10, 10, 45, 8, 30]
    ser_cats = [("201", "Drama Series"), ("202", "Crime"), ("203", "Comedy Series"), ("204", "Kids Series"),
                ("205", "Adult Series")]
    if big:
        for c in range(60):
            live_cats.append((str(1001 + c), f"Big Live {c + 1}"))
            for k in range(50): ch(f"Big {c + 1}.{k + 1}", str(1001 + c), f"big{c + 1}-{k + 1}.demo", k % 2, "1")
        vod_cats += [(str(2001 + c), f"Big Movies {c + 1}") for c in range(150)]; counts += [200] * 150
        ser_cats += [(str(4001 + c), f"Big Series {c + 1}") for c in range(40)]
    special = {"101": [("Inception", 2010, "27205"), ("The Godfather", 1972, "238"), ("Lanterns", 2015, "")],
               "103": [("Lanterns 2", 2017, "")], "104": [("The Film Club", 2012, "")],
               "106": [("Lanterns 3: Homecoming", 2020, "")]}
    movies, n = [], 0
    for (cid, _), cnt in zip(vod_cats, counts):
        for k in range(cnt):
            sp = special.get(cid, [])
            name, year, tmdb = sp[k] if k < len(sp) else (gen_title(n), 1980 + n % 44, "")
            n += k >= len(sp)
            movies.append(dict(id=1001 + len(movies), name=name, cat=cid, year=year, tmdb=tmdb,
                               rating=round(5 + len(movies) * 7 % 45 / 10, 1)))
    series = [dict(name="Quiet Street", cat="201", seasons=[8, 6], year=2019, tmdb="", intro=None),
              dict(name="Breaking Bad", cat="202", seasons=[7, 6], year=2008, tmdb="1396", intro=(5, 35))]
    rng = random.Random(7)
    for k, (cid, cname) in enumerate(ser_cats):
        for j in range(4 if int(cid) < 1000 else 50):
            series.append(dict(name=gen_title(k * 50 + j, ""), cat=cid, year=1995 + (k + j) % 30, tmdb="", intro=None,
                               seasons=[rng.randint(4, 8) for _ in range(rng.randint(1, 2))]))
    for i, s in enumerate(series):
        s.update(id=3001 + i, genre=dict(ser_cats)[s["cat"]])
    return dict(live_cats=live_cats, chans=chans, by_id={c["id"]: c for c in chans}, vod_cats=vod_cats,
                movies=movies, movie_by_id={m["id"]: m for m in movies}, ser_cats=ser_cats, series=series,
                series_by_id={s["id"]: s for s in series})


def day0():
    t = int(time.time())
    return t - t % DAY - DAY  # yesterday 00:00 UTC; the guide runs from there to the end of tomorrow


@lru_cache(4096)
def schedule(ch_key, d0):
    """A channel's programmes, yesterday to tomorrow, made up from its pool; stable for the day."""
    cid, name, pool = ch_key
    rng = random.Random(cid * 7919 + d0 // DAY)
    lens = [120] if pool in ("2", "F1", "LS") else [30, 60, 60, 90]
    out, t = [], d0
    while t < d0 + 3 * DAY:
        n = rng.choice(lens) * 60
        title = rng.choice(POOLS[pool])
        out.append((t, t + n, title, f"{title} on {name}."))
        t += n
    return out


def progs(c):
    return schedule((c["id"], c["name"], c["pool"]), day0())


def gmt(t, f):
    return time.strftime(f, time.gmtime(t))


def episodes(s):
    """Episodes by season; /add-episode adds to the last season."""
    counts = s["seasons"][:-1] + [s["seasons"][-1] + EXTRA.get(s["id"], 0)]
    return {sn: [dict(id=s["id"] * 10000 + sn * 100 + e, episode=e) for e in range(1, cnt + 1)]
            for sn, cnt in enumerate(counts, 1)}


def png(w, h, rgb, band):
    """A plain PNG: a colour with a darker band, for posters, backdrops and logos."""
    r, g, b = rgb
    top, low = bytes([0, *([r, g, b] * w)]), bytes([0, *([r // 3, g // 3, b // 3] * w)])
    raw = b"".join(low if y > h * band else top for y in range(h))

    def chunk(t, d):
        return struct.pack(">I", len(d)) + t + d + struct.pack(">I", zlib.crc32(t + d))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0)) +
            chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))


# ---------------------------------------------------------------- media, made once with ffmpeg
FORMATS = [  # name, container, video args, audio args
    ("h264_aac_mp4", "mp4", "-c:v libx264 -preset veryfast", "-c:a aac -movflags +faststart"),
    ("hevc_aac_mkv", "mkv", "-c:v libx265 -preset ultrafast -x265-params log-level=error", "-c:a aac"),
    ("mpeg2_mp2_ts", "ts", "-c:v mpeg2video -q:v 2", "-c:a mp2"),
    ("vp9_opus_webm", "webm", "-c:v libvpx-vp9 -deadline realtime -cpu-used 8 -b:v 800k", "-c:a libopus"),
    ("vp8_vorbis_webm", "webm", "-c:v libvpx -deadline realtime -cpu-used 8 -b:v 800k", "-c:a libvorbis"),
    ("mpeg4_mp3_avi", "avi", "-c:v mpeg4 -q:v 2", "-c:a libmp3lame"),
    ("theora_vorbis_ogg", "ogg", "-c:v libtheora -q:v 8", "-c:a libvorbis"),
    ("av1_opus_mkv", "mkv", "-c:v libsvtav1 -preset 12", "-c:a libopus"),
    ("mjpeg_pcm_mov", "mov", "-c:v mjpeg -q:v 2 -pix_fmt yuvj420p", "-c:a pcm_s16le"),
]
BARS = [("red", (255, 0, 0)), ("green", (0, 255, 0)), ("blue", (0, 0, 255)), ("white", (255, 255, 255)),
        ("yellow", (255, 255, 0)), ("magenta", (255, 0, 255))]


def run(*args):
    r = subprocess.run(["ffmpeg", "-v", "error", "-y", *args], capture_output=True, stdin=subprocess.DEVNULL)
    if r.returncode: raise RuntimeError(r.stderr.decode(errors="replace")[-400:])


def ff(out, *args):
    if os.path.exists(out): return
    tmp = f"{os.path.dirname(out)}/.{os.getpid()}-{os.path.basename(out)}"  # two instances may start at once
    run(*args, tmp)
    os.replace(tmp, out)


def lavfi(bg, w, h, secs):
    return ["-f", "lavfi", "-i", f"{bg}[bg];color=c=white:s=40x40:r=25:d={secs}[b];"
            f"[bg][b]overlay=x='mod(t*80,{w - 40})':y={h // 8}:shortest=1[out0]"]


def make_media(d):
    os.makedirs(d, exist_ok=True)
    for i, c in enumerate(COLOURS):  # live: a colour per channel, 10 s, looped when served
        ts = f"{d}/live{i}.ts"
        ff(ts, *lavfi(f"color=c=0x{c}:s=426x240:r=25:d=10", 426, 240, 10), "-f", "lavfi", "-i",
           f"sine=f={330 + 40 * i}:d=10", *"-c:v libx264 -preset veryfast -g 25 -b:v 300k -pix_fmt yuv420p "
           "-c:a aac -b:a 64k -f mpegts".split())
        pre = f".{os.getpid()}-hls{i}_"
        if not os.path.exists(f"{d}/hls{i}_0.ts"):  # 2 s pieces for HLS; _0 is renamed last
            run("-i", ts, "-c", "copy", "-f", "segment", "-segment_time", "2", f"{d}/{pre}%d.ts")
            for f in sorted((f for f in os.listdir(d) if f.startswith(pre)), reverse=True):
                os.replace(f"{d}/{f}", f"{d}/hls{i}_{f[len(pre):]}")
    ff(f"{d}/base.mp4", "-f", "lavfi", "-i", "testsrc2=s=426x240:r=25:d=10", "-f", "lavfi", "-i", "sine=f=500:d=10",
       *"-c:v libx264 -preset veryfast -g 50 -b:v 300k -pix_fmt yuv420p -c:a aac -b:a 64k".split())
    ff(f"{d}/film.mp4", "-stream_loop", "64", "-i", f"{d}/base.mp4", "-t", str(FILM_SECS), "-c", "copy",
       "-movflags", "+faststart")
    boxes = "".join(f",drawbox=x={i * 640 // 6}:y=0:w={640 // 6 + 1}:h=360:color=0x{r:02x}{g:02x}{b:02x}:t=fill"
                    for i, (_, (r, g, b)) in enumerate(BARS))
    for name, ext, v, a in FORMATS:
        try:
            ff(f"{d}/{name}.{ext}", *lavfi("color=c=black:s=640x360:r=25:d=10" + boxes, 640, 360, 10),
               "-f", "lavfi", "-i", "sine=f=440:d=10", "-pix_fmt", "yuv420p", *v.split(), "-g", "25", *a.split())
        except RuntimeError as e:
            print(f"fake-xtream: ffmpeg here can't make {name}, left out: {e}", file=sys.stderr)


def formats():
    return [(n, e) for n, e, _, _ in FORMATS if os.path.exists(f"{ARGS.media}/{n}.{e}")]


TYPES = {"ts": "video/mp2t", "mp4": "video/mp4", "mkv": "video/x-matroska", "webm": "video/webm",
         "avi": "video/x-msvideo", "ogg": "video/ogg", "mov": "video/quicktime"}


# ---------------------------------------------------------------- the HTTP side
class Handler(BaseHTTPRequestHandler):
    def alive(self):
        return SERVERS.get(self.port) is self.server

    def reply(self, code, body=b"", ctype="text/plain; charset=utf-8"):
        if not isinstance(body, (bytes, str)): body, ctype = json.dumps(body), "application/json"
        body = body.encode() if isinstance(body, str) else body
        self.send_response(code)
        self.send_header("Content-Type", ctype); self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self):
        u = urlparse(self.path)
        q = {k: v[-1] for k, v in parse_qs(u.query).items()}
        p, big = u.path, u.path.startswith("/big/")
        p = p[4:] if big else p
        self.port = self.server.server_address[1]
        self.broken = self.port == ARGS.broken_port
        self.base = f"http://{self.headers.get('Host') or f'127.0.0.1:{self.port}'}{'/big' if big else ''}"
        self.db = catalog(big)
        try:
            self.route(p, q)
        except (BrokenPipeError, ConnectionResetError):
            pass

    def route(self, p, q):
        ok = q.get("username") == USER and q.get("password") == PASS
        m = re.fullmatch(r"/(live|movie|series)/([^/]+)/([^/]+)/(\d+)\.(\w+)", p)
        t = re.fullmatch(r"/timeshift/([^/]+)/([^/]+)/(\d+)/([\d:-]+)/(\d+)\.\w+", p)
        if p == "/player_api.php":
            self.reply(200, self.api(q) if ok else {"user_info": {"auth": 0}})
        elif p == "/xmltv.php":
            self.xmltv() if ok else self.reply(401, "bad username or password")
        elif p == "/m3u/ok.m3u":
            self.m3u(self.db["chans"] + [dict(id=i, name=n, cat="0", epg="") for i, (n, _) in TROUBLE.items()])
        elif p == "/m3u/html.m3u":
            self.reply(200, "<!DOCTYPE html><html><head><title>Welcome</title></head><body><h1>Welcome to our "
                            "TV service</h1><p>Please sign in on our website.</p></body></html>", "text/html")
        elif p == "/m3u/refused.m3u":
            self.reply(401, "unauthorised")
        elif p == "/m3u/nochannels.m3u":
            self.reply(200, "#EXTM3U\n", "audio/x-mpegurl")
        elif p == "/m3u/formats.m3u":
            self.reply(200, "#EXTM3U\n" + "".join(f'#EXTINF:-1 group-title="Formats",{n}\n{self.base}/fmt/film/{n}.{e}\n'
                                                  for n, e in formats()), "audio/x-mpegurl")
        elif p == "/fmt/film/formats.json":
            self.reply(200, {"bars": [dict(name=n, x=round((i + .5) / 6, 4), y=0.6, rgb=list(c)) for i, (n, c) in enumerate(BARS)]})
        elif (f := re.fullmatch(r"/fmt/film/(\w+)\.(\w+)", p)) and (f[1], f[2]) in formats():
            self.file(f"{ARGS.media}/{f[1]}.{f[2]}", TYPES[f[2]])
        elif m and (m[2], m[3]) != (USER, PASS):
            self.reply(401, "bad username or password")
        elif m and m[1] == "live":
            self.live(int(m[4]), m[5])
        elif m and int(m[4]) in (self.db["movie_by_id"] if m[1] == "movie" else self.episode_ids(int(m[4]) // 10000)):
            self.file(f"{ARGS.media}/film.mp4", "video/mp4")
        elif t:
            self.catchup(int(t[5]), int(t[3]), t[4]) if t.group(1, 2) == (USER, PASS) else self.reply(401, "bad username or password")
        elif h := re.fullmatch(r"/hls/(\d+)/(\d+)\.ts", p):
            self.file(f"{ARGS.media}/hls{int(h[1]) % len(COLOURS)}_{h[2]}.ts", "video/mp2t")
        elif i := re.fullmatch(r"/img/([lpb])/(\d+)\.png", p):
            n = int(i[2]); rgb = bytes.fromhex(COLOURS[n % len(COLOURS)])
            w, hh = {"l": (128, 128), "p": (200, 300), "b": (640, 360)}[i[1]]
            self.reply(200, png(w, hh, rgb, .66 if i[1] != "l" else 1), "image/png")
        elif p == "/address":
            self.address(int(q.get("port", 0)), q.get("state"))
        elif p == "/add-episode":
            self.add_episode(q.get("series", ""))
        else:
            self.reply(404, "not found")

    # ---- player API
    def api(self, q):
        db, a, base, now = self.db, q.get("action", ""), self.base, int(time.time())
        cat = q.get("category_id")

        def cats(lst):
            return [dict(category_id=c, category_name=n, parent_id=0) for c, n in lst]

        def img(k, i):
            return f"{base}/img/{k}/{i}.png"
        if a == "get_live_categories": return cats(db["live_cats"])
        if a == "get_vod_categories": return cats(db["vod_cats"])
        if a == "get_series_categories": return cats(db["ser_cats"])
        if a == "get_live_streams":
            return [dict(num=c["id"], name=c["name"], stream_id=c["id"], stream_icon=img("l", c["id"]),
                         epg_channel_id=("old." + c["epg"]) if self.broken else c["epg"], category_id=c["cat"],
                         tv_archive=c["archive"], tv_archive_duration=3 if c["archive"] else 0)
                    for c in db["chans"] if cat in (None, c["cat"])]
        if a == "get_vod_streams":
            return [dict(name=m["name"], stream_id=m["id"], stream_icon=img("p", m["id"]), rating=str(m["rating"]),
                         category_id=m["cat"], container_extension="mp4", tmdb=m["tmdb"], year=str(m["year"]))
                    for m in db["movies"] if cat in (None, m["cat"])]
        if a == "get_series":
            return [self.series_info(s) for s in db["series"] if cat in (None, s["cat"])]
        if a == "get_series_info":
            s = db["series_by_id"].get(int(q.get("series_id", 0) or 0))
            if not s: return {"seasons": [], "episodes": []}
            eps = episodes(s)
            return {"seasons": [dict(season_number=n, name=f"Season {n}") for n in eps],
                    "episodes": {str(n): [dict(id=str(e["id"]), episode_num=e["episode"],
                                               title=f"{s['name']} - S{n:02d}E{e['episode']:02d} - Chapter {e['episode']}",
                                               container_extension="mp4", info=dict(duration_secs=FILM_SECS,
                                                   **(dict(intro_start=s["intro"][0], intro_end=s["intro"][1])
                                                      if s["intro"] else {})))
                                         for e in es] for n, es in eps.items()}}
        if a:
            return []
        return {"user_info": dict(auth=1, status="Expired" if self.broken else "Active",
                                  exp_date=str(now - 2 * DAY if self.broken else now + 365 * DAY)),
                "server_info": dict(timezone="UTC")}

    def episode_ids(self, sid):
        s = self.db["series_by_id"].get(sid)
        return {e["id"] for es in episodes(s).values() for e in es} if s else set()

    def series_info(self, s):
        return dict(name=s["name"], series_id=s["id"], cover=f"{self.base}/img/p/{s['id']}.png",
                    plot=f"{s['name']} is a made-up series for tests.", genre=s["genre"], releaseDate=f"{s['year']}-01-10",
                    rating="7", backdrop_path=[f"{self.base}/img/b/{s['id']}.png"], category_id=s["cat"], tmdb=s["tmdb"])

    def xmltv(self):
        self.send_response(200); self.send_header("Content-Type", "application/xml"); self.end_headers()
        w = self.wfile.write
        w(b'<?xml version="1.0" encoding="UTF-8"?>\n<tv generator-info-name="fake-xtream">\n')
        chans = [c for c in self.db["chans"] if c["name"] not in ("Demo Nine HD", "Demo Nine FHD")]
        for c in chans:
            w(f'<channel id={quoteattr(c["epg"])}><display-name>{escape(c["name"])}</display-name></channel>\n'.encode())
        for c in chans:
            w("".join(f'<programme start="{gmt(s, "%Y%m%d%H%M%S")} +0000" stop="{gmt(e, "%Y%m%d%H%M%S")} +0000" '
                      f'channel={quoteattr(c["epg"])}><title lang="en">{escape(ti)}</title><desc lang="en">{escape(de)}'
                      f'</desc></programme>\n' for s, e, ti, de in progs(c)).encode())
        w(b"</tv>\n")

    def m3u(self, chans):
        cats = dict(self.db["live_cats"])
        out = [f'#EXTM3U url-tvg="{self.base}/xmltv.php?username={USER}&password={PASS}"']
        for c in chans:
            out.append(f'#EXTINF:-1 tvg-id="{c["epg"]}" tvg-logo="{self.base}/img/l/{c["id"]}.png" group-title="{cats.get(c["cat"], "Demo")}",'
                       f'{c["name"]}\n{self.base}/live/{USER}/{PASS}/{c["id"]}.ts')
        self.reply(200, "\n".join(out) + "\n", "audio/x-mpegurl")

    # ---- streams
    def file(self, path, ctype):
        if not os.path.exists(path): return self.reply(404, "not found")
        size = os.path.getsize(path)
        start, end = 0, size - 1
        r = re.fullmatch(r"bytes=(\d*)-(\d*)", self.headers.get("Range", "").strip())
        if r and (r[1] or r[2]):
            start, end = (int(r[1]), min(int(r[2]) if r[2] else end, end)) if r[1] else (max(0, size - int(r[2])), end)
            if start >= size: return self.reply(416, "")
        self.send_response(206 if r and (r[1] or r[2]) else 200)
        if r and (r[1] or r[2]): self.send_header("Content-Range", f"bytes {start}-{end}/{size}")
        self.send_header("Content-Type", ctype); self.send_header("Accept-Ranges", "bytes")
        self.send_header("Content-Length", str(end - start + 1)); self.end_headers()
        with open(path, "rb") as f:
            f.seek(start); left = end - start + 1
            while left > 0 and self.alive():
                b = f.read(min(left, 1 << 16))
                if not b: break
                self.wfile.write(b); left -= len(b)

    def live(self, sid, ext):
        c = self.db["by_id"].get(sid)
        if not c and sid in TROUBLE:
            return self.reply(TROUBLE[sid][1], "refused by the provider")
        if not c or (self.broken and (c["name"] == "Demo Two" or ext == "ts")):
            return self.reply(404, "no such stream here (this address serves HLS only)")
        if ext == "m3u8":
            return self.hls(sid)
        stall, now = None, time.time()
        if c["name"] == "Demo Nine HD":
            stall = 4  # every time: the reopen doesn't fix it
        elif c["name"] == "Demo Six":
            with LOCK:
                stall = 4 if now - STATE["six"] > 30 else None  # a fresh start stalls, a quick restart plays
                STATE["six"] = now
        elif c["name"] == "Demo Eight" and ARGS.stall_refuse:
            with LOCK:
                phase, until, seen = STATE["eight"]
                if now - seen > 60: phase = "stall"
                if phase == "stall":
                    stall, STATE["eight"] = 5, ("refuse", now + 5 + 20, now)
                elif phase == "refuse" and now < until:
                    STATE["eight"] = (phase, until, now)
                    return  # the connection closes with nothing at all in it
                else:
                    STATE["eight"] = ("good", 0, now)
        try:
            self.pump(sid, stall=stall)
        finally:
            if c["name"] == "Demo Eight":
                with LOCK: STATE["eight"] = STATE["eight"][:2] + (time.time(),)

    def hls(self, sid):
        n, seq = len([f for f in os.listdir(ARGS.media) if f.startswith(f"hls{sid % len(COLOURS)}_")]), int(time.time() // 2)
        first = seq - 4
        lines = ["#EXTM3U", "#EXT-X-VERSION:3", "#EXT-X-TARGETDURATION:2", f"#EXT-X-MEDIA-SEQUENCE:{first}",
                 f"#EXT-X-DISCONTINUITY-SEQUENCE:{first // n}"]
        for s in range(first, seq + 1):
            if s % n == 0 and s != first: lines.append("#EXT-X-DISCONTINUITY")
            lines += ["#EXTINF:2.000,", f"{self.base}/hls/{sid}/{s % n}.ts"]
        self.reply(200, "\n".join(lines) + "\n", "application/vnd.apple.mpegurl")

    def catchup(self, sid, mins, start):
        c = self.db["by_id"].get(sid)
        try:
            t = calendar.timegm(time.strptime(start, "%Y-%m-%d:%H-%M"))  # the server's time zone is UTC
        except ValueError:
            t = 0
        now = time.time()
        if not c or not c["archive"] or not (now - 3 * DAY <= t < now) or mins <= 0:
            return self.reply(404, "no recording")
        self.pump(sid, secs=min(mins * 60, int(now - t)))

    def pump(self, sid, secs=None, stall=None):
        """A channel's clip looped by ffmpeg at its own pace (copy, so little CPU); stall stops the data but
        keeps the connection open, as a frozen provider does."""
        self.send_response(200); self.send_header("Content-Type", "video/mp2t"); self.end_headers()
        cmd = ["ffmpeg", "-v", "error", "-re", "-stream_loop", "-1", "-i", f"{ARGS.media}/live{sid % len(COLOURS)}.ts",
               *(["-t", str(secs)] if secs else []), "-c", "copy", "-f", "mpegts", "-"]
        p = subprocess.Popen(cmd, stdout=subprocess.PIPE, stderr=subprocess.DEVNULL, stdin=subprocess.DEVNULL)
        t0 = time.time()
        try:
            while self.alive():
                if stall and time.time() - t0 > stall:
                    p.kill(); self.hold(); break
                b = p.stdout.read1(1 << 16)
                if not b: break
                self.wfile.write(b)
        finally:
            p.kill(); p.wait()

    def hold(self, most=120):
        """Sends nothing more until the client gives up, the port goes down or `most` seconds pass."""
        end = time.time() + most
        while time.time() < end and self.alive():
            if select.select([self.connection], [], [], 1)[0] and not self.connection.recv(1024):
                return

    # ---- switches for the tests
    def address(self, port, state):
        if port not in ROLES or state not in ("up", "down"):
            return self.reply(400, f"ports here: {sorted(ROLES)}; state up or down")
        (serve if state == "up" else unserve)(port)
        self.reply(200, f"{ROLES[port]} address {port} {state}")

    def add_episode(self, sid):
        m = re.search(r"(\d+)$", sid)
        s = m and catalog(False)["series_by_id"].get(int(m[1]))
        if not s: return self.reply(404, f"no series {sid}")
        with LOCK: EXTRA[s["id"]] = EXTRA.get(s["id"], 0) + 1
        last = episodes(s)
        n = max(last)
        self.reply(200, f"{s['name']}: added S{n} E{len(last[n])}")

    def log_message(self, fmt, *a):
        sys.stderr.write(f"fake-xtream {self.server.server_address[1]}: {fmt % a}\n")


class Server(ThreadingHTTPServer):
    daemon_threads, block_on_close = True, False


ROLES = {}


def serve(port):
    with LOCK:
        if port in SERVERS: return
        s = SERVERS[port] = Server(("127.0.0.1", port), Handler)
    threading.Thread(target=s.serve_forever, daemon=True).start()


def unserve(port):
    with LOCK: s = SERVERS.pop(port, None)
    if s: s.shutdown(); s.server_close()


def main():
    global ARGS
    ap = argparse.ArgumentParser(description="a made-up Xtream Codes provider for tests")
    ap.add_argument("--port", type=int, default=8700)
    ap.add_argument("--backup-port", type=int, default=8701)
    ap.add_argument("--broken-port", type=int, default=8702)
    ap.add_argument("--stall-refuse", action="store_true", help="Demo Eight stalls, then refuses restarts for 20 s")
    ap.add_argument("--media", default=os.path.join(tempfile.gettempdir(), "fake-xtream-media"))
    ARGS = ap.parse_args()
    make_media(ARGS.media)
    for role, port in (("main", ARGS.port), ("backup", ARGS.backup_port), ("broken", ARGS.broken_port)):
        if port: ROLES[port] = role; serve(port)
    print(f"fake-xtream: ready on {', '.join(f'{r} http://127.0.0.1:{p}' for p, r in ROLES.items())}"
          f"{' (stall-refuse)' if ARGS.stall_refuse else ''}; media in {ARGS.media}", flush=True)
    try:
        while True: time.sleep(3600)
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
