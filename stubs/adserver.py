#!/usr/bin/env python3
# Stand-in for the outside ad server, for tries on this machine only: not the real service.
# Answers GET /nw/d/ms.php?app_id=... with the banners stored for that app id in banners.json,
# as the JSON array that GNBanner.fromJson reads; an unknown app id gets an empty array.
# Usage: python3 stubs/adserver.py PORT
import json, os, sys
from http.server import BaseHTTPRequestHandler, HTTPServer
from urllib.parse import parse_qs, urlparse

BANNERS = os.path.join(os.path.dirname(os.path.abspath(__file__)), "banners.json")


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        url = urlparse(self.path)
        if url.path != "/nw/d/ms.php":
            self.send_error(404)
            return
        app_id = parse_qs(url.query).get("app_id", [""])[0]
        with open(BANNERS, encoding="utf-8") as f:
            body = json.dumps(json.load(f).get(app_id, [])).encode("utf-8")
        self.send_response(200)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


if __name__ == "__main__":
    HTTPServer(("127.0.0.1", int(sys.argv[1])), Handler).serve_forever()
