#!/usr/bin/env bash
# Starts the stand-in Parse backend on http://localhost:1337/parse: installs what is missing
# (Debian's postgresql, node modules from package-lock.json), creates and starts a PostgreSQL
# cluster on 127.0.0.1 in a folder outside git, then parse-server. Safe to run again.
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
state=${CONFERENCE_PARSE_STATE:-/var/tmp/conference-parse}
pgport=${CONFERENCE_PG_PORT:-5433}
health=http://localhost:${PARSE_PORT:-1337}/parse/health

if [ "$(id -u)" = 0 ]; then as_pg="runuser -u postgres --"; sudo=""; else as_pg=""; sudo="sudo"; fi
if ! ls /usr/lib/postgresql/*/bin/pg_ctl >/dev/null 2>&1; then
    $sudo apt-get update -qq && DEBIAN_FRONTEND=noninteractive $sudo apt-get install -y -qq postgresql >/dev/null
fi
pgbin=$(dirname "$(ls /usr/lib/postgresql/*/bin/pg_ctl | sort -V | tail -n 1)")
[ -d "$here/node_modules/parse-server" ] || (cd "$here" && npm ci --no-audit --no-fund)

mkdir -p "$state/pg"
[ -z "$as_pg" ] || chown -R postgres: "$state/pg"
if [ ! -f "$state/pg/PG_VERSION" ]; then
    $as_pg "$pgbin/initdb" -D "$state/pg" -A trust -U postgres >/dev/null
fi
if ! $as_pg "$pgbin/pg_ctl" -D "$state/pg" status >/dev/null 2>&1; then
    $as_pg "$pgbin/pg_ctl" -D "$state/pg" -l "$state/pg/server.log" -w \
        -o "-c listen_addresses=127.0.0.1 -p $pgport -k /tmp" start >/dev/null
fi
psql="psql -h 127.0.0.1 -p $pgport -U postgres -tAq"
$psql -c "SELECT 1 FROM pg_roles WHERE rolname = 'conference'" | grep -q 1 \
    || $psql -c "CREATE ROLE conference LOGIN PASSWORD 'conference'"
$psql -c "SELECT 1 FROM pg_database WHERE datname = 'conference'" | grep -q 1 \
    || $psql -c "CREATE DATABASE conference OWNER conference"

if ! curl -sf "$health" >/dev/null; then
    cd "$here"
    PARSE_DATABASE_URI="postgres://conference:conference@127.0.0.1:$pgport/conference" \
        nohup node index.js >"$state/parse-server.log" 2>&1 &
    echo $! >"$state/parse-server.pid"
    for _ in $(seq 60); do
        curl -sf "$health" >/dev/null && break
        sleep 1
    done
    curl -sf "$health" >/dev/null || { cat "$state/parse-server.log"; exit 1; }
fi
echo "Parse stand-in is up: $health"
