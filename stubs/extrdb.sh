#!/bin/bash
# Stand-in for the external RDB cluster: a throwaway PostgreSQL cluster on 127.0.0.1 loaded with
# stubs/data/extrdb.sql.
#   eval "$(stubs/extrdb.sh)"; export EXTRDB_URL   # start; prints EXTRDB_URL=<jdbc url>
#   stubs/extrdb.sh stop                            # stop and remove the cluster
# EXTRDB_PORT (default 55432; the next free port is taken if it is busy) and EXTRDB_DIR (default
# /tmp/edbreport-extrdb) can be set. As root, the server runs as the user postgres.
set -e
dir=${EXTRDB_DIR:-/tmp/edbreport-extrdb}
bin=$(ls -d /usr/lib/postgresql/*/bin | sort -V | tail -1)
as() { if [ "$(id -u)" = 0 ]; then runuser -u postgres -- "$@"; else "$@"; fi; }
if [ -f "$dir/data/PG_VERSION" ]; then
  as "$bin/pg_ctl" -D "$dir/data" -m fast stop >&2 || true
  rm -rf "$dir"
fi
[ "$1" = stop ] && exit 0
port=${EXTRDB_PORT:-55432}
while (exec 3<>/dev/tcp/127.0.0.1/$port) 2>/dev/null; do port=$((port + 1)); done
mkdir -p "$dir"
[ "$(id -u)" = 0 ] && chown postgres "$dir"
as "$bin/initdb" -D "$dir/data" -U extrdb -A trust -E UTF8 --locale=C -N >/dev/null
as "$bin/pg_ctl" -D "$dir/data" -l "$dir/log" -w -o "-p $port -c listen_addresses=127.0.0.1 -c unix_socket_directories=$dir -c max_connections=200" start >&2
"$bin/createdb" -h 127.0.0.1 -p "$port" -U extrdb extrdb
"$bin/psql" -q -v ON_ERROR_STOP=1 -h 127.0.0.1 -p "$port" -U extrdb -d extrdb -f "$(dirname "$0")/data/extrdb.sql" >&2
echo "EXTRDB_URL=jdbc:postgresql://127.0.0.1:$port/extrdb?user=extrdb"
