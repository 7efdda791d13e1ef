#!/usr/bin/env python3
"""Stand-in for the cab company's server and for Google's Directions API, neither of which can be
had here. It listens on localhost:8080, where the app's URLs (res/values/strings.xml) point.

Its state is the pending customer requests read from requests.json beside it, and what the app
has sent since it started. It prints one line for each query and its answer.
Run: python3 stubs/backend.py
"""
import json
import math
import os
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qsl, urlsplit

EARTH_RADIUS_M = 6371000
AVERAGE_SPEED_KMH = 30  # the Directions duration is the distance at this speed

with open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "requests.json")) as f:
    requests = json.load(f)
rejections, trips, payments, locations, messages = [], [], [], [], []


def find(request_id):
    return next((r for r in requests if r["request_id"] == request_id), None)


def update_executive_location(q):
    """One URL serves the request list, a request's lookup, accept, reject and payment."""
    state = q.get("request_state")
    if state == "driver_accpeted":
        request = find(q.get("request_id"))
        if request is None:
            return 200, "no_request"
        if "assigned_driver_id" in request:
            return 200, "customer_request_already_assigned"
        request["assigned_driver_id"] = q.get("assigned_driver_id", "")
        request["assigned_vehicle"] = q.get("assigned_vehicle", "")
        return 200, "customer_request_assigned_ok"
    if state:
        rejections.append(q)
        return 200, "customer_request_reject_ok"
    if "trip_id" in q and "payment_status" in q:
        payments.append(q)
        return 200, str(len(payments))
    if "request_id" in q:
        request = find(q["request_id"])
        return 200, json.dumps([request]) if request else "no_request"
    pending = [r for r in requests if "assigned_driver_id" not in r]
    return 200, json.dumps(pending) if pending else "no_request"


def new_trip(q):
    trips.append(q)
    return 200, str(len(trips))


def offline_data(q):
    try:
        samples = json.loads(q["location_data"])
        count = int(q["location_count"])
    except (KeyError, ValueError):
        return 400, "bad location_data or location_count"
    if not isinstance(samples, list) or len(samples) != count:
        return 400, "location_count does not match location_data"
    locations.extend(samples)
    return 200, "ok"


def manager_message(q):
    messages.append(q)
    return 200, "ok"


def point(text):
    latitude, longitude = (float(part) for part in text.split(","))
    return math.radians(latitude), math.radians(longitude)


def directions(q):
    """One route with one leg, its length by the great-circle (haversine) formula."""
    try:
        (lat1, lng1), (lat2, lng2) = point(q["origin"]), point(q["destination"])
    except (KeyError, ValueError):
        return 200, json.dumps({"status": "NOT_FOUND", "routes": []})
    h = math.sin((lat2 - lat1) / 2) ** 2 + math.cos(lat1) * math.cos(lat2) * math.sin((lng2 - lng1) / 2) ** 2
    metres = round(2 * EARTH_RADIUS_M * math.asin(math.sqrt(h)))
    seconds = round(metres / (AVERAGE_SPEED_KMH / 3.6))
    leg = {"distance": {"text": "%.1f km" % (metres / 1000), "value": metres},
           "duration": {"text": "%d mins" % round(seconds / 60), "value": seconds},
           "end_address": q["destination"]}
    return 200, json.dumps({"status": "OK", "routes": [{"legs": [leg]}]})


ROUTES = {
    "/updateexecutivelocation": update_executive_location,
    "/new_user": new_trip,
    "/updateofflinedata": offline_data,
    "/sendmessagetomanager": manager_message,
    "/maps/api/directions/json": directions,
}


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        url = urlsplit(self.path)
        query = dict(parse_qsl(url.query, keep_blank_values=True))
        route = ROUTES.get(url.path)
        status, body = route(query) if route else (404, "unknown path")
        print("%s %s -> %d %s" % (url.path, query, status, body), flush=True)
        data = body.encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json" if body[:1] in "[{" else "text/plain")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def log_message(self, *args):
        pass  # do_GET prints its own line


if __name__ == "__main__":
    print("backend stand-in on http://localhost:8080/", flush=True)
    ThreadingHTTPServer(("localhost", 8080), Handler).serve_forever()
