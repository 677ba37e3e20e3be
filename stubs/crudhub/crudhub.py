#!/usr/bin/env python3
"""Stand-in for crudhub, the platform's API that the gateway calls at crudhub_host.

A plain server, not crudhub: it serves the JSON held in its data folder for the
paths the gateway calls, and takes the cluster POSTs. Its licence endpoint always
refuses. Usage: crudhub.py [port] [data folder]
"""
import json, os, sys
from datetime import datetime, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlsplit, parse_qs

PORT = int(sys.argv[1]) if len(sys.argv) > 1 else 8099
DATA = sys.argv[2] if len(sys.argv) > 2 else os.path.join(os.path.dirname(os.path.abspath(__file__)), "data")
received = []  # cluster commands, shared data and queries, as posted


def load(name):
    path = os.path.join(DATA, name + ".json")
    if not os.path.isfile(path):
        return None
    with open(path) as f:
        return json.load(f)


def field(record, path):
    for part in path.split("__"):
        record = record.get(part) if isinstance(record, dict) else None
    return record


def comparable(value, other):
    """A filter value in a date format is compared with an epoch-seconds record value."""
    if isinstance(other, (int, float)) and isinstance(value, str):
        for fmt in ("%Y-%m-%dT%H:%M:%S.%fZ", "%m/%d/%Y"):
            try:
                return datetime.strptime(value, fmt).replace(tzinfo=timezone.utc).timestamp()
            except ValueError:
                pass
    return value


def condition(record, f):
    value = field(record, f["field"])
    target = comparable(f.get("value"), value)
    op = f.get("operator", "eq")
    try:
        return {"eq": lambda: value == target, "neq": lambda: value != target,
                "in": lambda: value in target, "nin": lambda: value not in target,
                "gt": lambda: value > target, "gte": lambda: value >= target,
                "lt": lambda: value < target, "lte": lambda: value <= target,
                "like": lambda: str(target).strip("%").lower() in str(value).lower()}[op]()
    except (TypeError, KeyError):
        return False


def matches(record, query):
    results = [condition(record, f) if "field" in f else matches(record, f) for f in query.get("filters", [])]
    return any(results) if str(query.get("logic", "AND")).upper() == "OR" and results else all(results)


class Handler(BaseHTTPRequestHandler):
    def answer(self, status, body):
        data = json.dumps(body).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def body(self):
        length = int(self.headers.get("Content-Length") or 0)
        raw = self.rfile.read(length) if length else b""
        return json.loads(raw) if raw.strip() else {}

    def do_GET(self):
        url = urlsplit(self.path)
        parts = [p for p in url.path.split("/") if p]
        params = parse_qs(url.query)
        if url.path.startswith("/api/auth/license"):
            return self.answer(403, {"message": "licence refused by the stand-in"})
        if url.path == "/api/auth/received":
            return self.answer(200, received)
        if parts[:3] == ["api", "system", "fixtures"]:
            fixtures = load("fixtures") or []
            if len(parts) == 3:
                return self.answer(200, fixtures)
            found = [f for f in fixtures if f.get("type") == parts[3]]
            return self.answer(200 if found else 404, found[0] if found else {})
        if parts[:2] == ["api", "3"] and len(parts) >= 3:
            records = load(parts[2])
            if records is None:
                return self.answer(404, {"message": "no such module"})
            if len(parts) == 4:
                found = [r for r in records if r.get("uuid") == parts[3]]
                return self.answer(200 if found else 404, found[0] if found else {})
            for name, values in params.items():  # uuid=..., listName__name=...: equality filters
                if not name.startswith("$"):
                    records = [r for r in records if field(r, name) == values[0]]
            return self.answer(200, {"hydra:member": records, "hydra:totalItems": len(records)})
        self.answer(404, {"message": "not served by the stand-in"})

    def do_POST(self):
        url = urlsplit(self.path)
        parts = [p for p in url.path.split("/") if p]
        params = parse_qs(url.query)
        query = self.body()
        if url.path.startswith("/api/auth/license"):
            return self.answer(403, {"message": "licence refused by the stand-in"})
        if parts[:2] == ["api", "auth"]:
            received.append({"path": url.path, "body": query})
            return self.answer(200, {})
        if parts[:2] == ["api", "query"] and len(parts) == 3:
            received.append({"path": url.path, "body": query})
            records = [r for r in (load(parts[2]) or []) if matches(r, query)]
            limit = int(params.get("$limit", [query.get("limit", 30)])[0])
            page = int(params.get("$page", ["1"])[0])
            member = records[(page - 1) * limit:page * limit]
            return self.answer(200, {"hydra:member": member, "hydra:totalItems": len(records)})
        self.answer(404, {"message": "not served by the stand-in"})

    def log_message(self, format, *args):
        pass


if __name__ == "__main__":
    ThreadingHTTPServer(("localhost", PORT), Handler).serve_forever()
