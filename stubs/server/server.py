#!/usr/bin/env python3
# Stand-in for the project's web server (a Drupal-style services API under
# /walkandthecity) that can't be had here. Small HTTPS server, standard library
# only; every answer is computed from the request and the in-memory state.
import base64, binascii, json, math, os, re, secrets, ssl, sys, threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
RUN = os.path.join(HERE, "run")
P = "/walkandthecity"
with open(os.path.join(HERE, "users.json")) as f:
    USERS = {u["uid"]: u for u in json.load(f)["users"]}
lock = threading.Lock()
sessions = {}  # sessid -> {"name", "token", "uid"}
files = {}     # fid -> {"path", "size", "uid"}
nodes = {}     # nid -> node as sent, plus "_uid"
counters = {"fid": 1 + max(int(u["picture_fid"] or 0) for u in USERS.values()), "nid": 1}


class Refuse(Exception):  # args: (status, message)
    pass


def need(ok, msg, status=406):
    if not ok:
        raise Refuse(status, msg)


def new_session(uid):
    sid, s = secrets.token_hex(24), {"name": "SESS" + secrets.token_hex(16),
                                     "token": secrets.token_urlsafe(32), "uid": uid}
    with lock:
        sessions[sid] = s
    return sid, s


def num(v, what):
    try:
        x = float(str(v))
    except ValueError:
        x = math.nan
    need(math.isfinite(x), what + " is not a number")
    return x


def public(d, k, what):
    need(str(d.get(k, "public://")).startswith("public://"), "%s: %s must be public://..." % (what, k))


def und_list(node, key):
    v = node[key].get("und") if isinstance(node[key], dict) else None
    need(isinstance(v, list) and v and all(isinstance(i, dict) for i in v), key + ' must be {"und":[{...}]}')
    return v


def geom(node, key, kind):
    g = und_list(node, key)[0].get("geom")
    m = re.fullmatch(r"\s*%s\s*\((.*)\)\s*" % kind, g if isinstance(g, str) else "", re.S | re.I)
    need(m, "%s must hold a %s geom" % (key, kind))
    pts = []
    for p in m.group(1).split(","):
        xy = p.split()
        need(len(xy) in (2, 3), "%s: bad point %r" % (key, p.strip()))
        lon, lat = num(xy[0], key), num(xy[1], key)
        need(abs(lon) <= 180 and abs(lat) <= 90, key + ": point out of range")
        pts.append((lon, lat))
    need(len(pts) == 1 if kind == "POINT" else len(pts) >= 2, "%s: wrong number of points" % key)
    return pts


def check_node(node):
    need(isinstance(node, dict), "node must be a JSON object")
    kind, title = node.get("type"), node.get("title")
    need(kind in ("route", "feature"), "type must be route or feature")
    need(isinstance(title, str) and title.strip(), "title must be a non-empty string")
    need(kind == "route" or "field_feature_location" in node, "feature needs field_feature_location")
    info = ""
    for key, v in node.items():
        if not key.startswith("field_") and key != "body":
            continue
        if isinstance(v, dict) and isinstance(v.get("und"), dict):  # {"und":{"target_id":"n"}}
            need(re.fullmatch(r"\d+", str(v["und"].get("target_id"))), key + ": target_id must be a number")
            continue
        it = und_list(node, key)
        if key == "body":
            need(isinstance(it[0].get("value"), str), "body value must be text")
        elif re.fullmatch(r"field_field_rate_[1-9]", key):
            r = str(it[0].get("rating"))
            need(re.fullmatch(r"\d{1,3}", r) and int(r) <= 100, key + ": rating must be an integer 0..100")
        elif key in ("field_distance", "field_speed", "field_time", "field_walkability_score"):
            num(it[0].get("value"), key)
        elif key == "field_route_location" and kind == "route":
            info = ", %d points" % len(geom(node, key, "LINESTRING"))
        elif key == "field_feature_location" and kind == "feature":
            info = ", at %s %s" % geom(node, key, "POINT")[0]
        elif key == "field_feature_image":
            for i in it:
                with lock:
                    need("fid" not in i or str(i["fid"]) in files, "%s: fid %s was not uploaded" % (key, i.get("fid")))
                public(i, "uri", key)
    return "type %s, title %r%s" % (kind, title, info)


def pub(u):
    return {"uid": u["uid"], "name": u["name"], "mail": u["mail"]}


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def log_message(self, *a):
        pass

    def read_body(self):
        if "chunked" not in self.headers.get("Transfer-Encoding", "").lower():
            return self.rfile.read(int(self.headers.get("Content-Length") or 0))
        out = b""
        while True:
            size = int(self.rfile.readline().split(b";")[0].strip(), 16)
            if size == 0:
                while self.rfile.readline() not in (b"\r\n", b"\n", b""):
                    pass  # trailers
                return out
            out += self.rfile.read(size)
            self.rfile.readline()

    def json_body(self):
        try:
            return json.loads(self.body.decode("utf-8"))
        except ValueError:  # includes UnicodeDecodeError
            raise Refuse(400, "body is not JSON")

    def session(self):
        for part in self.headers.get("Cookie", "").split(";"):
            k, _, v = part.strip().partition("=")
            with lock:
                s = sessions.get(v)
            if s and s["name"] == k:
                return v, s
        return None, None

    def csrf(self, s):
        need(self.headers.get("X-CSRF-Token") == s["token"], "CSRF validation failed", 401)

    def signed_in(self, anon_status=401):
        sid, s = self.session()
        need(s, "no known session in cookie", 401)
        self.csrf(s)
        need(s["uid"] != "0", "User is not logged in.", anon_status)
        return sid, s

    def anon(self):
        self.note = "anonymous session created"
        return new_session("0")

    def url(self, tail):
        host = self.headers.get("Host", "")
        host = host if re.fullmatch(r"[A-Za-z0-9.:-]+", host) else "walkmap.example"
        return "https://%s%s/%s" % (host, P, tail)

    def send(self, status, body, ctype="application/json", cookie=None):
        if not isinstance(body, bytes):
            body = (body if isinstance(body, str) else json.dumps(body)).encode()
        self.send_response(status)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        if cookie:
            self.send_header("Set-Cookie", "%s=%s; path=/; secure; HttpOnly" % cookie)
        self.end_headers()
        self.wfile.write(body)
        return status

    def answer(self):
        path, self.note = urlsplit(self.path).path, ""
        try:
            self.body = self.read_body()
            need(path.startswith(P + "/"), "Not found.", 404)
            status = self.route(self.command + " " + path[len(P):])
        except Refuse as e:
            status, self.note = self.send(e.args[0], [e.args[1]]), "refused: " + e.args[1]
        except Exception as e:  # bad chunking or a bug: still answer, then drop the connection
            self.close_connection = True
            status, self.note = self.send(400 if isinstance(e, ValueError) else 500, ["Error."]), repr(e)
        print(self.command, self.headers.get("Host", "-"), path, "->", status, self.note, flush=True)

    do_GET = do_POST = do_PUT = do_DELETE = answer

    def route(self, call):
        if call == "GET /services/session/token":
            sid, s = self.session()
            if s:
                return self.send(200, s["token"], "text/plain")
            sid, s = self.anon()
            return self.send(200, s["token"], "text/plain", (s["name"], sid))
        if call == "POST /api/user/login.json":
            d = self.json_body()
            need(isinstance(d, dict) and "username" in d and "password" in d, "Missing username or password")
            u = next((u for u in USERS.values() if u["name"] == d["username"]), None)
            need(u and u["pass"] == d["password"], "Wrong username or password.", 401)
            sid, s = new_session(u["uid"])
            self.note = "session created for uid %s (%s)" % (u["uid"], u["name"])
            return self.send(200, {"sessid": sid, "session_name": s["name"], "token": s["token"],
                                   "user": pub(u)}, cookie=(s["name"], sid))
        if call == "POST /api/system/connect.json":
            sid, s = self.session()
            cookie = None
            if s:
                self.csrf(s)
            else:
                sid, s = self.anon()
                cookie = (s["name"], sid)
            user = pub(USERS[s["uid"]]) if s["uid"] in USERS else {"uid": "0"}
            return self.send(200, {"sessid": sid, "session_name": s["name"], "user": user}, cookie=cookie)
        if call == "POST /api/user/logout.json":
            sid, s = self.signed_in(406)
            with lock:
                sessions.pop(sid, None)
            self.note = "session removed for uid " + s["uid"]
            return self.send(200, [True])
        m = re.fullmatch(r"GET /api/user/(\w+)\.json", call)
        if m:
            self.signed_in(403)
            u = USERS.get(m.group(1))
            need(u, "There is no user with ID %s." % m.group(1), 404)
            d = pub(u)
            d["picture"] = u["picture"] and {"fid": u["picture_fid"], "url": self.url("files/" + u["picture"])}
            d["field_name"] = {"und": [{"value": u["full_name"], "safe_value": u["full_name"]}]}
            return self.send(200, d)
        m = re.fullmatch(r"GET /files/([\w-]+\.png)", call)
        if m and os.path.isfile(os.path.join(HERE, "files", m.group(1))):
            with open(os.path.join(HERE, "files", m.group(1)), "rb") as f:
                return self.send(200, f.read(), "image/png")
        if call == "POST /api/file.json":
            sid, s = self.signed_in()
            d = self.json_body()
            f = d.get("file") if isinstance(d, dict) else None
            need(isinstance(f, dict) and isinstance(f.get("file"), str) and isinstance(f.get("filename"), str)
                 and f["filename"], "file needs file (Base64) and filename")
            public(f, "filepath", "file")
            try:
                data = base64.b64decode(re.sub(r"\s", "", f["file"]), validate=True)
            except (binascii.Error, ValueError):
                raise Refuse(400, "file is not valid Base64")
            need(data, "file is empty")
            with lock:
                fid = str(counters["fid"])
                counters["fid"] += 1
                name = os.path.join(RUN, "files", fid + "-" + re.sub(r"[^\w.-]", "_", f["filename"]))
                os.makedirs(os.path.dirname(name), exist_ok=True)
                with open(name, "wb") as out:
                    out.write(data)
                files[fid] = {"path": name, "size": len(data), "uid": s["uid"]}
            self.note = "file fid %s stored, %d bytes (%s)" % (fid, len(data), f["filename"])
            return self.send(200, {"fid": fid, "uri": self.url("api/file/" + fid)})
        if call in ("POST /api/node", "POST /api/node.json"):
            sid, s = self.signed_in()
            node = self.json_body()
            info = check_node(node)
            with lock:
                nid = str(counters["nid"])
                counters["nid"] += 1
                nodes[nid] = dict(node, _uid=s["uid"])
            self.note = "node nid %s stored by uid %s: %s" % (nid, s["uid"], info)
            return self.send(200, {"nid": nid, "uri": self.url("api/node/" + nid)})
        raise Refuse(404, "Not found.")


if __name__ == "__main__":
    port = int(os.environ.get("WALK_SERVER_PORT", "443"))
    ctx = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    ctx.load_cert_chain(os.path.join(RUN, "cert.pem"), os.path.join(RUN, "key.pem"))
    httpd = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    # handshake lazily, in each connection's own thread
    httpd.socket = ctx.wrap_socket(httpd.socket, server_side=True, do_handshake_on_connect=False)
    httpd.handle_error = lambda req, addr: print("connection failed:", sys.exc_info()[1], flush=True)
    print("listening on https://127.0.0.1:%d%s/ with %d users" % (port, P, len(USERS)), flush=True)
    httpd.serve_forever()
