# Stand-in for the ANAF VAT web service (v8 PlatitorTvaRest/api/v8/ws/tva), for running the program
# on this machine: answers the posted [{"cui", "data"}] list from the companies in firme.json.
import copy, json, os, sys
from http.server import BaseHTTPRequestHandler, HTTPServer

with open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "firme.json"), encoding="utf-8") as f:
    FIRME = {r["date_generale"]["cui"]: r for r in json.load(f)}


def record(cui, data):
    r = copy.deepcopy(FIRME[cui])
    r["date_generale"]["data"] = data
    tva = r["inregistrare_scop_Tva"]
    # ISO dates compare as text; a period with no end date is still open.
    tva["scpTVA"] = any(p["data_inceput_ScpTVA"] <= data and (p["data_sfarsit_ScpTVA"] or "9999") >= data
                        for p in tva["perioade_TVA"])
    return r


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        asked = json.loads(self.rfile.read(int(self.headers["Content-Length"])))
        found = [record(e["cui"], e["data"]) for e in asked if e["cui"] in FIRME]
        not_found = [e["cui"] for e in asked if e["cui"] not in FIRME]
        body = json.dumps({"cod": 200, "message": "SUCCESS", "found": found, "notFound": not_found}).encode()
        self.send_response(200)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


HTTPServer(("127.0.0.1", int(sys.argv[1]) if len(sys.argv) > 1 else 8080), Handler).serve_forever()
