#!/usr/bin/env bash
# Stops the stand-in Parse backend and its PostgreSQL cluster (start.sh); the data stays.
state=${CONFERENCE_PARSE_STATE:-/var/tmp/conference-parse}
if [ -f "$state/parse-server.pid" ]; then
    kill "$(cat "$state/parse-server.pid")" 2>/dev/null
    rm -f "$state/parse-server.pid"
fi
if [ "$(id -u)" = 0 ]; then as_pg="runuser -u postgres --"; else as_pg=""; fi
pgbin=$(dirname "$(ls /usr/lib/postgresql/*/bin/pg_ctl | sort -V | tail -n 1)")
[ -f "$state/pg/PG_VERSION" ] && $as_pg "$pgbin/pg_ctl" -D "$state/pg" -m fast -w stop >/dev/null
exit 0
