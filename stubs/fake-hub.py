#!/usr/bin/env python3
"""fake-hub: a stand-in for testing, NOT a real service. It plays the model hub and home catalogue
that `--homestart` reads (`--server`, `--no-guide-server`, `--api` all name it):

  /api/guide            the server's guide (404 under the /noguide prefix)
  /api/models           the model assets: backends, voices, speech and music models
  /api/tracks           the Home's tracks, each on one of the app's starter channels
  /api/ready?page=N     the recommended tracks, a page of 6 ids at a time
  /resolve/<id>         an asset's file, sent at --pace bytes a second like a big download
  /audio/<id>.wav       a track's (or an asset sample's) sound: a tone, made with the stdlib

Any path may be prefixed with /noguide: the same hub, without its guide.
Usage: python3 stubs/fake-hub.py [--port 8730] [--pace 32768]
"""
import argparse
import io
import json
import math
import struct
import time
import wave
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

CHANNELS = ["calm", "focus", "energy", "jazz", "ambient", "electronic", "stories", "news", "poems"]
WORDS = ["Morning", "Harbour", "Lanterns", "Quiet Street", "Night Drive", "Open Sky"]
TRACKS = [{"id": f"t-{c}-{i + 1}", "title": f"{c.title()} · {WORDS[(n + i) % len(WORDS)]}",
           "channel": c, "url": f"/audio/t-{c}-{i + 1}.wav"}
          for n, c in enumerate(CHANNELS) for i in range(4)]
# The hub's own order of recommendation: every fifth track, round and round.
READY = [TRACKS[(i * 5) % len(TRACKS)]["id"] for i in range(len(TRACKS))]
PAGE = 6
KB = 1024
MODELS = [
    {"id": "backend:mlx", "label": "MLX", "kind": "backend", "backend": "mlx", "ramGb": 8, "size": 64 * KB},
    {"id": "backend:cpu", "label": "CPU", "kind": "backend", "backend": "cpu", "ramGb": 2, "size": 64 * KB},
    {"id": "kokoro-tts", "label": "Kokoro TTS", "kind": "tts", "ramGb": 2, "size": 256 * KB},
    {"id": "whisper-medium", "label": "Whisper Medium (multilingual)", "kind": "stt", "ramGb": 4, "size": 256 * KB},
    {"id": "piper-amy", "label": "Piper Amy (en)", "kind": "piper", "ramGb": 1, "size": 256 * KB},
    {"id": "piper-thorsten", "label": "Piper Thorsten (de)", "kind": "piper", "ramGb": 1, "size": 256 * KB},
    {"id": "musicgen-small", "label": "MusicGen Small", "kind": "music", "ramGb": 16, "size": 256 * KB},
    {"id": "llama-70b", "label": "Llama 70B", "kind": "text", "ramGb": 96, "size": 256 * KB},
]
for m in MODELS:
    if m["kind"] != "backend":
        m["sample"] = f"/audio/{m['id']}.wav"
GUIDE = {"name": "LorviZo test hub", "approved": ["piper-amy"]}
SOUNDS = {}


def tone(key, seconds=20, rate=8000):
    """A soft tone whose pitch comes from the name, as 16-bit mono WAV."""
    if key not in SOUNDS:
        hz = 220 + sum(map(ord, key)) % 440
        frames = b"".join(struct.pack("<h", int(6000 * math.sin(2 * math.pi * hz * i / rate)))
                          for i in range(seconds * rate))
        out = io.BytesIO()
        with wave.open(out, "wb") as w:
            w.setnchannels(1)
            w.setsampwidth(2)
            w.setframerate(rate)
            w.writeframes(frames)
        SOUNDS[key] = out.getvalue()
    return SOUNDS[key]


class Hub(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"
    pace = 32 * KB

    def log_message(self, *args):
        pass

    def send(self, code, body, kind="application/json"):
        if not isinstance(body, bytes):
            body = json.dumps(body).encode()
        self.send_response(code)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        if self.command != "HEAD":
            self.wfile.write(body)

    def do_HEAD(self):
        self.do_GET()

    def do_GET(self):
        url = urlparse(self.path)
        path, guide = url.path, True
        if path.startswith("/noguide"):
            path, guide = path[len("/noguide"):] or "/", False
        query = parse_qs(url.query)
        if path == "/":
            return self.send(200, b"fake-hub\n", "text/plain")
        if path == "/api/guide":
            return self.send(200, GUIDE) if guide else self.send(404, {"error": "this server has no guide"})
        if path == "/api/models":
            return self.send(200, MODELS)
        if path == "/api/tracks":
            return self.send(200, TRACKS)
        if path == "/api/ready":
            page = int(query.get("page", ["1"])[0])
            pages = (len(READY) + PAGE - 1) // PAGE
            return self.send(200, {"page": page, "pages": pages, "tracks": READY[(page - 1) * PAGE:page * PAGE]})
        if path.startswith("/resolve/"):
            model = next((m for m in MODELS if m["id"] == path[len("/resolve/"):]), None)
            if model is None:
                return self.send(404, {"error": "no such asset"})
            return self.slowly(model)
        if path.startswith("/audio/") and path.endswith(".wav"):
            key = path[len("/audio/"):-4]
            if key not in {t["id"] for t in TRACKS} | {m["id"] for m in MODELS}:
                return self.send(404, {"error": "no such sound"})
            return self.send(200, tone(key), "audio/wav")
        self.send(404, {"error": "not found"})

    def slowly(self, model):
        """The asset's bytes (its id, repeated), a second's worth at a time."""
        body = (model["id"].encode() + b"\n") * (model["size"] // (len(model["id"]) + 1) + 1)
        body = body[:model["size"]]
        self.send_response(200)
        self.send_header("Content-Type", "application/octet-stream")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        for at in range(0, len(body), self.pace):
            self.wfile.write(body[at:at + self.pace])
            self.wfile.flush()
            if at + self.pace < len(body):
                time.sleep(1)


def main():
    args = argparse.ArgumentParser(description="fake-hub: the test stand-in for --homestart's model hub")
    args.add_argument("--port", type=int, default=8730)
    args.add_argument("--pace", type=int, default=32 * KB, help="bytes a second for asset files")
    a = args.parse_args()
    Hub.pace = a.pace
    server = ThreadingHTTPServer(("127.0.0.1", a.port), Hub)
    server.daemon_threads = True
    print(f"fake-hub: ready on http://127.0.0.1:{a.port}", flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
