#!/usr/bin/env bash
# Sets up what the library talks to on this machine; safe to run again:
# a one-node Redis Cluster on 127.0.0.1:7000 that owns all 16384 slots, and MariaDB with the
# database named in src/main/resources/database.properties and its schema.
set -euo pipefail
cd "$(dirname "$0")/.."

REDIS_PORT=${REDIS_PORT:-7000}
REDIS_PASS=${REDIS_PASS:-balancepass}
REDIS_DIR=${REDIS_DIR:-/tmp/balance-redis-$REDIS_PORT}
cli() { redis-cli -h 127.0.0.1 -p "$REDIS_PORT" -a "$REDIS_PASS" --no-auth-warning "$@"; }

installed() { command -v "$1" >/dev/null || [ -x "/usr/sbin/$1" ]; }
missing=""
installed redis-server || missing="$missing redis-server"
installed mariadbd || missing="$missing mariadb-server"
if [ -n "$missing" ]; then
    apt-get update -q && DEBIAN_FRONTEND=noninteractive apt-get install -y -q $missing
fi

if [ "$(cli ping 2>/dev/null)" != "PONG" ]; then
    rm -rf "$REDIS_DIR" && mkdir -p "$REDIS_DIR"
    redis-server --port "$REDIS_PORT" --bind 127.0.0.1 --daemonize yes \
        --cluster-enabled yes --cluster-config-file nodes.conf --cluster-announce-ip 127.0.0.1 \
        --requirepass "$REDIS_PASS" --masterauth "$REDIS_PASS" \
        --dir "$REDIS_DIR" --logfile "$REDIS_DIR/redis.log" --save "" --appendonly no
    for _ in $(seq 50); do [ "$(cli ping 2>/dev/null)" = "PONG" ] && break; sleep 0.2; done
fi
if ! cli cluster info | grep -q '^cluster_state:ok'; then
    cli cluster addslotsrange 0 16383 >/dev/null
    for _ in $(seq 50); do cli cluster info | grep -q '^cluster_state:ok' && break; sleep 0.2; done
fi
cli cluster info | grep '^cluster_state:ok'

if ! mariadb-admin -uroot ping >/dev/null 2>&1; then
    mkdir -p /run/mysqld && chown mysql:mysql /run/mysqld 2>/dev/null || true
    start-stop-daemon --start --oknodo --background --exec /usr/sbin/mariadbd
    for _ in $(seq 50); do mariadb-admin -uroot ping >/dev/null 2>&1 && break; sleep 0.2; done
fi
DB=$(sed -n 's#^db.url=.*/\([^/?]*\).*#\1#p' src/main/resources/database.properties)
mariadb -uroot -e "CREATE DATABASE IF NOT EXISTS \`$DB\`"
mariadb -uroot "$DB" < src/main/resources/schema.sql
echo "MariaDB database $DB ready"
