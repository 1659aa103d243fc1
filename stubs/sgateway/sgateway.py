"""Stand-in for the SGateway radio gateway, for running and testing the AIMS core server without a device.

It answers the HTTP calls the server makes to a gateway (config, reboot, IP address, peers, ACS, short addresses,
label jobs ...) from what it was sent and what it keeps (its config, the server address pushed to it, the jobs it
received), and reports status as a gateway does: a POST of an AccessPointStatusInboundContract to the server's
ipServerUrl after a reboot, a config push or a label job, and every --interval seconds, with ntp/tml set,
reboot=1 after a reboot, an activation for each label it hears that it has not announced since the last reboot,
and the job result (UpdateStatus SUCCESS) for each heard label of each job it received.
Nothing is reported until a config push has told it where the server is.

  python3 stubs/sgateway/sgateway.py --port 18090 --mac 0011223344AABBCC --labels 0A1B2C3DA215,0A1B2C3EB420

Python 3.11 standard library only. Listens on 127.0.0.1. Ctrl-C or SIGTERM stops it.
"""
import argparse
import json
import re
import signal
import sys
import threading
import time
import urllib.parse
import urllib.request
from datetime import datetime, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

DEFAULT_KEY = "0123456789ABCDEF"  # AccessPoint.DEFAULT_ADMIN_KEY
MAC_PREFIX = "C8BA94FF"  # EndDeviceUtils.MAC_ADDRESS_PREFIX
N_SYSTEM_TYPES = {"E26", "E2C"}  # type codes of EndDevice.EndDeviceType with ClassType.N_SYSTEM
# SGateway.ResultCode
SUCCESS, REBOOTING, JSON_PARSE_ERROR, KEY_INVALID, UNDEFINED_GET, UNDEFINED_POST = 1, 3, -10, -41, -101, -102
# EndDevice.UpdateStatus
US_SUCCESS, US_ALIVE_REPORT, US_ACTIVATION_SUCCESS_2 = 1, 13, 0x22
JOB_PATH = re.compile(r"^/api/v\d+/tag/(multiupdate|unassign|delete|attachtag|alive|blinkled)$")
KEEP_PATHS = re.compile(r"^/api/v\d+/(tag/shortaddr|gw/peers|gw/acs|gw/dhcp|gw/wakeuporder|gw/fw|tag/fw)$")
JOB_STATUS = {"alive": US_ALIVE_REPORT, "attachtag": US_ACTIVATION_SUCCESS_2}  # other jobs: SUCCESS


def log(text):
    print(time.strftime("%H:%M:%S"), text, flush=True)


def factory_config(mac, api):
    """A gateway's config out of the box: the fields AccessPointConfigContract reads, with plain values."""
    return {"result": True, "mac": mac, "gMode": 0, "apiCompatibility": api, "verDaemon": "1.0.0", "maxLaunch": 0,
            "wTxPower": 0, "ipServer": "", "ipTimeServer": "", "ipDefGw": "127.0.0.1", "ipDns": "127.0.0.1",
            "ip": "127.0.0.1", "netmask": "255.0.0.0", "totalNumGway": 1, "machId": 0, "chData": 11, "chScan": 0,
            "chWakeup": 11, "refreshPeriod": 0, "slotTotal": 0, "slotActive": 0, "wuTagSize": 0, "setupMemo": "",
            "webServerPort": "80", "refreshStart": 0, "refreshEnd": 0, "refreshInterval": 0, "refreshMode": 0,
            "supportedMode": 0, "ipServerUrl": "", "wuTagCnt": 0, "ntpInterval": 0, "enableTelnet": 0,
            "sleepTime": 0, "companyCode": "", "storeCode": "", "serverSsl": 0, "sendEnable": 1, "hfsUrl": "",
            "wakeupOrder": 0, "flexibleDefault": 0, "phyMode": 0, "tapGoUrl": "", "dhcpEnabled": 0,
            "dhcpCompleted": 0, "chBeacon": 0, "totalIntegMachId": 0, "integMachId": 0, "activeHandoff": 0,
            "segConfig": 0, "segNum": 0}


def parse_label(code):
    """A label code: [2-digit year] + 8 hex of the MAC + 3-char type code + checksum digit."""
    code = code.strip().upper()
    if len(code) not in (12, 14):
        raise argparse.ArgumentTypeError("label code must have 12 or 14 characters: " + code)
    start = len(code) - 12
    return {"code": code, "mac": MAC_PREFIX + code[start:start + 8], "type": code[start + 8:start + 11],
            "year": int(code[:2]) if start else None}


def normalize_mac(mac):
    """A MAC as a MacContract carries it (16 hex, or the last 8 for N-system labels) -> 16 upper-case hex."""
    mac = str(mac or "").replace("-", "").replace(":", "").upper()
    return MAC_PREFIX + mac if len(mac) == 8 else mac


class Gateway:
    def __init__(self, mac, labels, key, interval, api):
        self.mac, self.key, self.interval, self.api = mac, key, interval, api
        self.labels = {label["mac"]: label for label in labels}
        self.lock = threading.Lock()
        self.config = factory_config(mac, api)
        self.received = {}  # path -> last contract received there (peers, acs, shortaddr, jobs ...)
        self.announced = set()  # label MACs whose activation the server has received since the last reboot
        self.reboot_pending = False  # report reboot=1 (and gwConfig) until a report gets through
        self.rebooting = False  # between a reboot order and the reboot: no reports
        self.peers_update_time = 0
        self.failing = False  # log a failing report once, not every interval

    # ----- what the server calls
    def get_config(self, contract):
        with self.lock:
            return dict(self.config, result=True)

    def post_config(self, contract):
        posted = {k: v for k, v in contract.items() if k != "key"}
        with self.lock:
            # postDefaultConfiguration(sGateway, true): server and time server 127.0.0.1, apiVersion 0 where a normal
            # push sends the apiCompatibility this gateway reported (with apiCompatibility 0 they look alike: no reset)
            if (posted.get("ipServer") == "127.0.0.1" and posted.get("ipTimeServer") == "127.0.0.1"
                    and posted.get("apiVersion") == 0 != self.config["apiCompatibility"]):
                self.config, self.received, self.announced = factory_config(self.mac, self.api), {}, set()
                self.reboot_pending, self.peers_update_time = False, 0
                return {"result": True, "resultCode": SUCCESS}, "reset to factory config"
            self.config.update(posted)
        self.later(0.3, self.report)
        return {"result": True, "resultCode": SUCCESS}, "config merged"

    def post_ipaddress(self, contract):
        with self.lock:
            for field, name in (("ipAddress", "ip"), ("subnetMask", "netmask"), ("defaultGateway", "ipDefGw")):
                if contract.get(field) is not None:
                    self.config[name] = contract[field]
        self.reboot(0.5)
        return {"result": True, "resultCode": REBOOTING}, "ip settings stored, rebooting"

    def post_reboot(self, contract):
        self.reboot(0.5)
        return {"result": True, "resultCode": SUCCESS}, "rebooting"

    def post_keep(self, path, contract):
        with self.lock:
            self.received[path] = contract
            if path.endswith("/gw/peers"):
                self.peers_update_time = int(contract.get("updateTime") or 0)
        return {"result": True, "resultCode": SUCCESS}, "kept"

    def post_job(self, path, kind, contract):
        """TransmissionContract and the like: lists of {jobNum, macList: [{mac, ...}]}; answer, then report results."""
        jobs = []
        for value in contract.values():
            for job in value if isinstance(value, list) else []:
                if isinstance(job, dict) and isinstance(job.get("macList"), list):
                    number = int(job["jobNum"], 16) if job.get("jobNum") else int(job.get("jobNumInt") or 0)
                    jobs.append((number, [normalize_mac(m.get("mac")) for m in job["macList"] if isinstance(m, dict)]))
        with self.lock:
            self.received[path] = contract
        update_status = JOB_STATUS.get(kind, US_SUCCESS)
        heard = [(number, self.labels[mac]) for number, macs in jobs for mac in macs if mac in self.labels]
        self.later(0.3, lambda: self.report([self.tag_status(label, number, update_status) for number, label in heard]))
        return {"result": True, "resultCode": SUCCESS}, "%d job(s), %d heard label(s)" % (len(jobs), len(heard))

    # ----- reboot and reports
    def reboot(self, delay):
        with self.lock:
            self.rebooting = True

        def done():
            with self.lock:
                self.rebooting, self.reboot_pending, self.announced = False, True, set()
            log("rebooted")
            self.report()
        self.later(delay, done)

    def later(self, delay, action):
        timer = threading.Timer(delay, action)
        timer.daemon = True
        timer.start()

    def server_url(self):
        url, host = self.config.get("ipServerUrl") or "", self.config.get("ipServer") or ""
        if url.startswith("http"):
            return url
        if not url or not host:
            return None
        return ("https" if self.config.get("serverSsl") == 1 else "http") + "://" + host + url

    def tag_status(self, label, job_number, update_status):
        """One tagStatus entry: the 19-item status array as AccessPointStatusInboundContract reads it."""
        now = int(time.time())
        firmware, product = 1, "0"
        if label["year"] is not None:  # productInfo flag bit 3 + epoch of the production year give the code's year
            firmware = 10
            product = "00,08,%08X" % int(datetime(2000 + label["year"], 1, 1, tzinfo=timezone.utc).timestamp())
        info = ",".join(["00"] * 5 + ["%02X" % (US_SUCCESS if update_status == US_ALIVE_REPORT else update_status)])
        if label["type"] in N_SYSTEM_TYPES:  # N-system labels report an nStatus, with the last 8 hex of their MAC
            return {"mac": label["mac"][8:], "sendNew": 0, "handoff": 0, "nStatus": {
                "jobNumber": job_number, "typeCode": "0" + label["type"], "firmwareVersion": firmware, "batteryLevel": "1E",
                "dataChannelRssi": 60, "temperature": 25, "buttonCounters": "00000000", "buttonEvent": 0,
                "updateStatus": update_status, "updatableInfo": info, "productInfo": product, "epochUpdateTime": now}}
        status = ["%X" % job_number, firmware, 60, 60, "1E", info, 0, 0, update_status,
                  datetime.fromtimestamp(now).strftime("%Y-%m-%d %H:%M:%S"), 0, 1, 0, 0, 25, "0" + label["type"],
                  0, now, product]
        return {"mac": label["mac"], "sendNew": 0, "handoff": 0, "status": status}

    def report(self, tags=(), periodic=False):
        with self.lock:
            url = self.server_url()
            if url is None or self.rebooting:
                return
            reboot = self.reboot_pending
            new = [mac for mac in self.labels if mac not in self.announced]
            body = {"gwIp": "127.0.0.1", "gwMac": self.mac,
                    "gwStatus": {"ntp": 1, "tml": 1, "reboot": 1 if reboot else 0, "acs": 0,
                                 "peersUpdateTime": self.peers_update_time},
                    "tagStatus": [self.tag_status(self.labels[mac], 0, US_ACTIVATION_SUCCESS_2) for mac in new]
                                 + list(tags)}
            if reboot:
                body["gwConfig"] = dict(self.config, result=True)
        request = urllib.request.Request(url, json.dumps(body).encode(), {"Content-Type": "application/json"})
        try:
            with urllib.request.urlopen(request, timeout=10) as response:
                answer = response.read().decode(errors="replace")
        except Exception as error:  # the server may be down: keep what is pending for the next report
            if not self.failing:
                log("report to %s failed: %s" % (url, error))
            self.failing = True
            return
        with self.lock:
            self.failing = False
            self.announced.update(new)
            if reboot:
                self.reboot_pending = False
        if not periodic or reboot or new:
            log("report -> %s: reboot=%d, activations=%d, job results=%d, answer %s"
                % (url, reboot, len(new), len(tags), answer))

    def periodic(self):
        while self.interval > 0:
            time.sleep(self.interval)
            self.report(periodic=True)


class Handler(BaseHTTPRequestHandler):
    gateway = None

    def log_message(self, *args):
        pass

    def answer(self, result, note, code=200):
        body = json.dumps(result).encode()
        self.send_response(code)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)
        log("%s %s -> %s %s" % (self.command, self.path.split("?")[0], json.dumps(result)[:80], note))

    def contract(self, raw):
        """The JSON contract, or an error reply (bad JSON, wrong key)."""
        try:
            contract = json.loads(raw or b"{}")
        except ValueError:
            return None, ({"result": False, "resultCode": JSON_PARSE_ERROR}, "json parse error")
        if not isinstance(contract, dict):
            return None, ({"result": False, "resultCode": JSON_PARSE_ERROR}, "not a json object")
        if contract.get("key") != self.gateway.key:
            return None, ({"result": False, "resultCode": KEY_INVALID}, "key invalid")
        return contract, None

    def do_GET(self):
        url = urllib.parse.urlsplit(self.path)
        if url.path != "/api/gw/config":
            return self.answer({"result": False, "resultCode": UNDEFINED_GET}, "undefined", 404)
        contract, error = self.contract(urllib.parse.parse_qs(url.query).get("data", [""])[0].encode())
        if error:
            return self.answer(*error)
        self.answer(self.gateway.get_config(contract), "config")

    def do_POST(self):
        path = urllib.parse.urlsplit(self.path).path
        raw = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        content_type = self.headers.get("Content-Type", "")
        boundary = re.search(r'boundary="?([^";]+)"?', content_type)
        if content_type.startswith("multipart/form-data") and boundary:  # the part named "data" holds the JSON
            parts = [part.partition(b"\r\n\r\n") for part in raw.split(b"--" + boundary.group(1).encode())]
            raw = next((body[:-2] if body.endswith(b"\r\n") else body
                        for head, sep, body in parts if sep and b'name="data"' in head), b"")
        elif content_type.startswith("application/x-www-form-urlencoded"):
            raw = urllib.parse.parse_qs(raw.decode()).get("data", [""])[0].encode()
        contract, error = self.contract(raw)
        if error:
            return self.answer(*error)
        gateway, job = self.gateway, JOB_PATH.match(path)
        if path == "/api/v2/gw/config":
            self.answer(*gateway.post_config(contract))
        elif path == "/api/v2/gw/ipaddress":
            self.answer(*gateway.post_ipaddress(contract))
        elif path == "/api/v2/gw/rb":
            self.answer(*gateway.post_reboot(contract))
        elif job:
            self.answer(*gateway.post_job(path, job.group(1), contract))
        elif KEEP_PATHS.match(path):
            self.answer(*gateway.post_keep(path, contract))
        else:
            self.answer({"result": False, "resultCode": UNDEFINED_POST}, "undefined", 404)


def main():
    parser = argparse.ArgumentParser(description="Stand-in for the SGateway radio gateway (AIMS core server).")
    parser.add_argument("--port", type=int, default=18090)
    parser.add_argument("--mac", required=True, type=str.upper, help="its code: 16 hex digits")
    parser.add_argument("--labels", default="", help="comma-separated codes of the labels it hears")
    parser.add_argument("--key", default=DEFAULT_KEY, help="admin key (default: the server's default)")
    parser.add_argument("--interval", type=float, default=10, help="seconds between status reports (0: off)")
    parser.add_argument("--api-compatibility", type=int, default=2,
                        help="apiCompatibility in its config (0: the server also posts short addresses; "
                             "1: the server gives /AccessPoints/{code} as status URL, else .../inbound)")
    args = parser.parse_args()
    labels = [parse_label(code) for code in args.labels.split(",") if code.strip()]

    Handler.gateway = gateway = Gateway(args.mac, labels, args.key, args.interval, args.api_compatibility)
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    server.daemon_threads = True
    signal.signal(signal.SIGTERM, lambda *_: sys.exit(0))
    threading.Thread(target=gateway.periodic, daemon=True).start()
    log("SGateway stand-in %s on 127.0.0.1:%d, labels %s"
        % (args.mac, args.port, ", ".join("%s (%s, %s)" % (l["code"], l["mac"], l["type"]) for l in labels)))
    try:
        server.serve_forever()
    except (KeyboardInterrupt, SystemExit):
        pass
    finally:
        server.server_close()
        log("stopped")


if __name__ == "__main__":
    main()
