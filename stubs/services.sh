#!/usr/bin/env bash
# Starts (or stops) what the SDK runs against on this machine, all on 127.0.0.1:
# MariaDB with the schema loaded fresh, the IPFS node (js-ipfs from npm) and the Fabric stand-in.
# Used alike by the README, the example and .ci/run.   Usage: bash stubs/services.sh [start|stop]
set -euo pipefail
cd "$(dirname "$0")/.."
ROOT=$(pwd)
RUN=$ROOT/runtime
mkdir -p "$RUN/logs"

wait_port() { # host port seconds
  for _ in $(seq 1 "$3"); do
    (echo > /dev/tcp/$1/$2) 2>/dev/null && return 0
    sleep 1
  done
  echo "no answer on $1:$2" >&2; return 1
}

stop_pid() { [ -f "$RUN/$1.pid" ] && kill "$(cat "$RUN/$1.pid")" 2>/dev/null || true; rm -f "$RUN/$1.pid"; }

# ---- MariaDB ----
start_db() {
  if ! command -v mariadbd >/dev/null 2>&1; then
    apt-get update -qq
    DEBIAN_FRONTEND=noninteractive apt-get install -y -qq mariadb-server >/dev/null
  fi
  if ! (echo > /dev/tcp/127.0.0.1/3306) 2>/dev/null; then
    mkdir -p /run/mysqld && chown mysql:mysql /run/mysqld 2>/dev/null || true
    nohup mariadbd --user=mysql --bind-address=127.0.0.1 --port=3306 >"$RUN/logs/mariadb.log" 2>&1 &
    wait_port 127.0.0.1 3306 60
  fi
  mariadb -uroot <<'SQL'
CREATE DATABASE IF NOT EXISTS caltalix DEFAULT CHARACTER SET utf8mb4;
CREATE USER IF NOT EXISTS 'caltalix'@'localhost' IDENTIFIED BY 'caltalix';
CREATE USER IF NOT EXISTS 'caltalix'@'127.0.0.1' IDENTIFIED BY 'caltalix';
GRANT ALL PRIVILEGES ON caltalix.* TO 'caltalix'@'localhost';
GRANT ALL PRIVILEGES ON caltalix.* TO 'caltalix'@'127.0.0.1';
SQL
  mariadb -uroot caltalix < src/main/resources/schema.sql
}

# ---- IPFS node ----
start_ipfs() {
  local dir=$ROOT/stubs/ipfs addr host port
  [ -d "$dir/node_modules" ] || (cd "$dir" && npm ci --no-audit --no-fund)
  addr=$(sed -n 's/^ipfs\.addresses=\([^,]*\).*/\1/p' src/main/resources/config.properties)
  host=${addr%:*}; port=${addr#*:}
  local old; old=$(cat "$RUN/ipfs.pid" 2>/dev/null || true)
  stop_pid ipfs
  while [ -n "$old" ] && kill -0 "$old" 2>/dev/null; do sleep 0.2; done
  local -x IPFS_PATH=$RUN/ipfs-repo
  rm -rf "$IPFS_PATH"
  "$dir/node_modules/.bin/jsipfs" init --empty-repo >"$RUN/logs/ipfs.log" 2>&1
  # Local only: no bootstrap peers, delegates, MDNS, NAT mapping, preload (below), gateway or gRPC port.
  node -e '
    const fs = require("fs"), f = process.argv[1] + "/config", c = JSON.parse(fs.readFileSync(f));
    Object.assign(c.Addresses, { Swarm: ["/ip4/127.0.0.1/tcp/4002"], API: process.argv[2], Gateway: [], RPC: "", Delegates: [] });
    c.Bootstrap = []; c.Discovery.MDNS.Enabled = false; c.Discovery.webRTCStar.Enabled = false;
    c.Swarm.DisableNatPortMap = true;
    fs.writeFileSync(f, JSON.stringify(c, null, 2));' "$IPFS_PATH" "/ip4/$host/tcp/$port"
  nohup "$dir/node_modules/.bin/jsipfs" daemon --enable-preload=false >>"$RUN/logs/ipfs.log" 2>&1 &
  echo $! > "$RUN/ipfs.pid"
  wait_port "$host" "$port" 60
}

# ---- Fabric stand-in ----
start_fabric() {
  stop_pid fabric
  mvn -q -B compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
  # writes the crypto material and channel transactions afresh, then serves orderer, peers, CA, configtxlator
  nohup java -cp "target/classes:$(cat target/classpath.txt)" stubs.fabric.FabricStandIn \
    >"$RUN/logs/fabric.log" 2>&1 &
  echo $! >"$RUN/fabric.pid"
  # orderer and peer ports, then configtxlator's (started last)
  for port in $(grep -o 'grpc://127.0.0.1:[0-9]*' src/main/resources/config.properties | cut -d: -f3 | sort -u) 7059; do
    wait_port 127.0.0.1 "$port" 60
  done
}

case "${1:-start}" in
  start) start_db; start_ipfs; start_fabric; echo "services started" ;;
  stop) stop_pid fabric; stop_pid ipfs; echo "services stopped" ;;
esac
