#!/usr/bin/env python3
"""Stand-in for the parent's server (the parent's app and server are not part of this project).

A small working replacement, standard library only, state in memory:
  python3 stubs/server.py [PORT]        (127.0.0.1, default port 8787)
Device side (ChildRepo, with Authorization: Bearer <token>): /device/register, /device/ticket,
/device/heartbeat, /kit/use, /report.  Parent side (plays the parent's app): POST /parent/bind,
/parent/policy, /parent/grant, /parent/unlock; GET /parent/device?device_id=...
"""
import json
import random
import sys
import time
import uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

devices = {}   # device_id -> state
tickets = {}   # code -> (device_id, expire_at ms)


def now_ms():
    return int(time.time() * 1000)


class Handler(BaseHTTPRequestHandler):
    def reply(self, status, obj):
        data = json.dumps(obj, ensure_ascii=False).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def log_message(self, *args):
        pass

    def do_GET(self):
        url = urlparse(self.path)
        d = devices.get(parse_qs(url.query).get("device_id", [""])[0])
        if url.path != "/parent/device" or d is None:
            return self.reply(404, {"error": "没有这台设备"})
        self.reply(200, d)

    def do_POST(self):
        body = json.loads(self.rfile.read(int(self.headers.get("Content-Length") or 0)) or b"{}")
        path = urlparse(self.path).path
        if path == "/device/register":
            d = {"device_id": str(uuid.uuid4()), "token": uuid.uuid4().hex, "name": body.get("name", ""),
                 "bound": False, "kits": 0, "policy": None, "commands": [], "lock_events": [], "answers": []}
            devices[d["device_id"]] = d
            return self.reply(200, {"device_id": d["device_id"], "token": d["token"]})
        if path.startswith("/parent/"):
            return self.parent(path, body)
        auth = self.headers.get("Authorization", "")
        d = next((x for x in devices.values() if auth == "Bearer " + x["token"]), None)
        if d is None:
            return self.reply(401, {"error": "设备未注册"})
        if path == "/device/ticket":
            code = "%06d" % random.randrange(10 ** 6)
            tickets[code] = (d["device_id"], now_ms() + 5 * 60 * 1000)
            return self.reply(200, {"code": code, "expire_at": tickets[code][1]})
        if path == "/device/heartbeat":
            commands, d["commands"] = d["commands"], []
            return self.reply(200, {"bound": d["bound"], "kits": d["kits"], "policy": d["policy"], "commands": commands})
        if path == "/kit/use":
            if d["kits"] <= 0:
                return self.reply(409, {"error": "小锦囊已经用完了"})
            d["kits"] -= 1
            return self.reply(200, {"kits_left": d["kits"]})
        if path == "/report":
            d["lock_events"] += body.get("lock_events", [])
            d["answers"] += body.get("answers", [])
            return self.reply(200, {"ok": True})
        self.reply(404, {"error": "没有这个接口"})

    def parent(self, path, body):
        if path == "/parent/bind":
            device_id, expire_at = tickets.pop(str(body.get("code")), (None, 0))
            if expire_at < now_ms():
                return self.reply(404, {"error": "配对码不存在或已过期"})
            devices[device_id]["bound"] = True
            return self.reply(200, {"device_id": device_id})
        d = devices.get(body.get("device_id"))
        if d is None:
            return self.reply(404, {"error": "没有这台设备"})
        if path == "/parent/policy":
            d["policy"] = dict(body.get("policy", {}), version=(d["policy"] or {}).get("version", 0) + 1)
        elif path == "/parent/grant":
            d["kits"] += int(body.get("added", 1))
            d["commands"].append({"type": "grant", "title": body.get("title", "家长"), "added": int(body.get("added", 1))})
        elif path == "/parent/unlock":
            d["commands"].append({"type": "unlock"})
        else:
            return self.reply(404, {"error": "没有这个接口"})
        self.reply(200, {"ok": True})


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8787
    print("parent server stand-in on http://127.0.0.1:%d" % port, flush=True)
    ThreadingHTTPServer(("127.0.0.1", port), Handler).serve_forever()
