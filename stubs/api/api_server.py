#!/usr/bin/env python3
"""Stand-in for the video portal's API server, which can't be had here.

Every answer is computed from videos.json beside this file. The app reaches the server as its HTTP
proxy (http.proxyHost=127.0.0.1, http.proxyPort=<port>), so each request line holds the whole URL
and the host name is not looked at. A video's "age" is counted back from the server's start, and a
"release_in" forward from it; a comment's "age" is counted back from the request.

    python3 stubs/api/api_server.py [port]      (default 18089)
"""
import json
import os
import struct
import sys
import time
import zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

PAGE = 10
START = int(time.time())

with open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "videos.json")) as f:
    DATA = json.load(f)


def as_served(v):
    out = {k: val for k, val in v.items() if k not in ("age", "release_in")}
    out["timestamp"] = START - v["age"]
    out["release_time"] = START + v["release_in"] if "release_in" in v else out["timestamp"]
    return out


VIDEOS = sorted((as_served(v) for v in DATA["videos"]), key=lambda v: -v["timestamp"])
BY_ID = {v["id"]: v for v in VIDEOS}
DEVICES = {}


def page_of(videos, query):
    page = int(query.get("page", ["0"])[0])
    return videos[page * PAGE:(page + 1) * PAGE]


def browse(query):
    before = int(query.get("before", [str(sys.maxsize)])[0])
    return {"videos": [v for v in VIDEOS if v["timestamp"] < before][:PAGE]}


def popular(query):
    since = int(query.get("since", [str(sys.maxsize)])[0])
    now = time.time()
    recent = [v for v in VIDEOS if now - v["timestamp"] <= since]
    return {"popular_videos": page_of(sorted(recent, key=lambda v: -v["views"]), query)}


def search(query):
    words = query.get("query", [""])[0].lower()
    found = [v for v in VIDEOS if any(words in text.lower() for text in
             [v["display_title"], v["artist"], v["description"]] + v["tags"])]
    return {"videos": page_of(found, query)}


def related(video):
    return {"related_videos": [v for v in VIDEOS if v is not video and
                               (v["artist"] == video["artist"] or set(v["tags"]) & set(video["tags"]))]}


def comments(video_id):
    now = int(time.time())
    return {"comments": [{"username": c["username"], "message": c["message"], "created_at": now - c["age"]}
                         for c in DATA["comments"].get(video_id, [])]}


def register(query):
    device = {k: v[0] for k, v in query.items()}
    DEVICES[device.get("gcmid", "")] = device
    print("registered device " + " ".join(k + "=" + v for k, v in sorted(device.items())), flush=True)
    return {"registered": len(DEVICES)}


def thumbnail(video_id):
    """A plain 320x180 PNG in one colour made from the id."""
    seed = zlib.crc32(video_id.encode())
    row = b"\0" + bytes([64 + seed % 128, 64 + seed // 128 % 128, 64 + seed // 16384 % 128]) * 320
    def chunk(kind, body):
        return struct.pack(">I", len(body)) + kind + body + struct.pack(">I", zlib.crc32(kind + body))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", 320, 180, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(row * 180)) + chunk(b"IEND", b""))


def route(path, query):
    """The answer for a path: a dict sent as JSON, bytes sent as an image, or None for a 404."""
    parts = path.strip("/").split("/")
    if path == "/api/browse":
        return browse(query)
    if path == "/api/video/popular":
        return popular(query)
    if path in ("/api/search", "/api/search/"):
        return search(query)
    if path == "/api/android_push_register":
        return register(query)
    if parts[:2] == ["api", "video"] and len(parts) in (3, 4) and parts[2] in BY_ID:
        if len(parts) == 3:
            return {"video": BY_ID[parts[2]]}
        if parts[3] == "related":
            return related(BY_ID[parts[2]])
    if parts[:2] == ["api", "comments"] and len(parts) == 3 and parts[2] in BY_ID:
        return comments(parts[2])
    if parts[:2] == ["media", "t"] and len(parts) == 3:
        name = parts[2]
        if name.startswith("320x180_") and name.endswith("@2x.jpg") and name[8:-7] in BY_ID:
            return thumbnail(name[8:-7])
    return None


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        url = urlsplit(self.path)
        try:
            answer = route(url.path, parse_qs(url.query))
        except ValueError:
            self.send_error(400)
            return
        if answer is None:
            self.send_error(404)
            return
        if isinstance(answer, bytes):
            body, kind = answer, "image/png"
        else:
            body, kind = json.dumps(answer).encode(), "application/json"
        self.send_response(200)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def log_message(self, fmt, *args):
        print(fmt % args, flush=True)


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 18089
    server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    server.daemon_threads = True
    print("stub API server on 127.0.0.1:%d, %d videos" % (port, len(VIDEOS)), flush=True)
    server.serve_forever()
