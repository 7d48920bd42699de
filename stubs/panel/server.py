#!/usr/bin/env python3
"""Stand-in for the provider's panel server, which can't be had: a small working replacement of the
HTTP API that the app's ApiService calls. It keeps the PINs of pins.json (expiry date, blocked flag,
bound device) and serves the profiles of profiles.json with their flags.

    python3 stubs/panel/server.py [port]

listens on this machine only, by default on the port of the app's panel URL setting (panel_urls).
Device bindings made by logins last as long as the server runs."""
import base64, datetime, hashlib, json, os, sys, urllib.parse
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

HERE = os.path.dirname(os.path.abspath(__file__))
DEFAULT_PORT = 8089
with open(os.path.join(HERE, "pins.json")) as f:
    PINS = json.load(f)


def load_profiles():
    with open(os.path.join(HERE, "profiles.json")) as f:
        return json.load(f)


def refusal(pin):
    """The panel's refusal for a PIN, or None when the PIN may be used."""
    entry = PINS.get(pin)
    if entry is None:
        return "PIN not found"
    if entry.get("blocked"):
        return "PIN is blocked"
    if datetime.date.fromisoformat(entry["expiry"]) < datetime.date.today():
        return "Pin expired"
    return None


def login(fields):
    pin, device = fields.get("login_pin", ""), fields.get("unique_key", "")
    reply = refusal(pin)
    if reply:
        return reply
    entry = PINS[pin]
    if entry.get("device") not in (None, device):
        return "PIN is already used on another device"
    entry["device"] = device
    return "Logged in successfully"


def pin_expiry(fields):
    pin = fields.get("pin", "")
    reply = refusal(pin)
    if reply:
        return reply
    return "IMI blank" if not PINS[pin].get("device") else PINS[pin]["expiry"]


def logout(fields):
    entry = PINS.get(fields.get("pin", ""))
    if entry is None:
        return "PIN not found"
    entry["device"] = None
    return "Logged out successfully"


def files(base_url):
    profiles = load_profiles()
    digest = hashlib.sha1()
    for p in profiles:
        digest.update(json.dumps(p, sort_keys=True).encode())
        with open(os.path.join(HERE, "profiles", p["profile"]), "rb") as f:
            digest.update(f.read())
    return {"version": digest.hexdigest()[:12], "files": [{
        "fileName": p["country"],
        "profileName": p["profile"],
        "flag": base_url + "flags/" + urllib.parse.quote(p["flag"]),
        "credentials": base64.b64encode(f"{p['user']}:{p['password']}".encode()).decode(),
    } for p in profiles]}


class Handler(BaseHTTPRequestHandler):
    def send(self, status, body, content_type):
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def send_json(self, value):
        self.send(200, json.dumps(value).encode(), "application/json")

    def do_POST(self):
        length = int(self.headers.get("Content-Length", 0))
        fields = dict(urllib.parse.parse_qsl(self.rfile.read(length).decode()))
        action = {"/api/login": login, "/api/pin-expiry": pin_expiry, "/api/logout": logout}.get(self.path)
        if action is None:
            self.send(404, b"Not found", "text/plain")
        else:
            self.send_json({"data": action(fields)})

    def do_GET(self):
        if self.path == "/api/files":
            return self.send_json(files(f"http://{self.headers['Host']}/"))
        folder, _, name = self.path.lstrip("/").partition("/")
        name = os.path.basename(urllib.parse.unquote(name))
        kinds = {"profiles": "application/x-openvpn-profile", "flags": "image/png"}
        path = os.path.join(HERE, folder, name)
        if folder in kinds and name and os.path.isfile(path):
            with open(path, "rb") as f:
                return self.send(200, f.read(), kinds[folder])
        self.send(404, b"Not found", "text/plain")


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else DEFAULT_PORT
    print(f"panel stand-in on http://localhost:{port}/", flush=True)
    ThreadingHTTPServer(("127.0.0.1", port), Handler).serve_forever()
