#!/bin/bash
# Starts the stand-in for the project's web server (a Drupal-style services
# API that can't be had here): points its host names at this machine, makes a
# self-signed certificate and a Java trust store once, and runs server.py in the
# background unless it already answers. Idempotent; run as root.
set -euo pipefail
HERE="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
RUN="$HERE/run"
NAMES="walkmap.example api.example routes-server.example"
mkdir -p "$RUN"

if ! grep -qE "^127\.0\.0\.1[[:space:]]+walkmap\.example[[:space:]]+api\.example[[:space:]]+routes-server\.example[[:space:]]*$" /etc/hosts; then
    echo "127.0.0.1 $NAMES" >> /etc/hosts
fi

if [ ! -s "$RUN/cert.pem" ] || [ ! -s "$RUN/key.pem" ]; then
    openssl req -x509 -newkey rsa:2048 -nodes -days 3650 \
        -subj "/CN=walkmap.example" \
        -addext "subjectAltName=DNS:walkmap.example,DNS:api.example,DNS:routes-server.example" \
        -keyout "$RUN/key.pem" -out "$RUN/cert.pem" 2>/dev/null
    rm -f "$RUN/truststore.p12"
fi
if [ ! -s "$RUN/truststore.p12" ]; then
    keytool -importcert -noprompt -storetype PKCS12 -alias walkmap \
        -file "$RUN/cert.pem" -keystore "$RUN/truststore.p12" -storepass changeit >/dev/null 2>&1
fi

PORT="${WALK_SERVER_PORT:-443}"
answers() {
    curl -sf --max-time 3 --cacert "$RUN/cert.pem" \
        "https://walkmap.example:$PORT/walkandthecity/files/picture-1.png" >/dev/null
}

if answers; then
    echo "server already answering on https://walkmap.example:$PORT/"
    exit 0
fi
nohup python3 "$HERE/server.py" >>"$RUN/server.log" 2>&1 </dev/null &
echo $! > "$RUN/server.pid"
for _ in $(seq 40); do
    if answers; then
        echo "server started (pid $(cat "$RUN/server.pid")) on https://walkmap.example:$PORT/, log $RUN/server.log"
        exit 0
    fi
    sleep 0.5
done
echo "ERROR: server did not answer within 20 s; see $RUN/server.log:" >&2
tail -n 20 "$RUN/server.log" >&2 || true
exit 1
