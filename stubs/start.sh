#!/usr/bin/env bash
# Stand-in start: runs the news server and CurseForge stand-ins in the background and the console host in
# the foreground, in run/ (the server's working directory); builds nothing (see README); ends them on exit.
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
cp="$root/stubs/target/server-standin.jar:$root/stubs/target/lib/*"
tls="$root/stubs/target/cdn-tls"
mkdir -p "$root/run/mods/PrefabBuilder"
cd "$root/run"

java -cp "$cp" standin.hub.PrefabHubStandIn "$root/stubs/prefabhub-data" 8092 standin-key \
    "$root/run/prefabhub-suggestions.jsonl" > prefabhub.log 2>&1 &
hub=$!
java -cp "$cp" standin.curseforge.CurseForgeStandIn "$root/stubs/curseforge-data" standin-key 8091 8443 "$tls" \
    > curseforge.log 2>&1 &
cf=$!
trap 'kill $hub $cf 2>/dev/null || true' EXIT
for _ in $(seq 1 100); do
    grep -q "stand-in:" prefabhub.log && grep -q "stand-in:" curseforge.log && break
    sleep 0.2
done
grep -q "stand-in:" prefabhub.log && grep -q "stand-in:" curseforge.log \
    || { cat prefabhub.log curseforge.log >&2; exit 1; }

# The plugin's connection settings point at the stand-ins.
conf=mods/PrefabBuilder/connections.json
[ -f "$conf" ] || echo '{"prefabHubUrl": "", "prefabHubApiKey": "", "curseforgeApiKey": "", "curseforgeApiUrl": ""}' > "$conf"
sed -i -E -e 's|("prefabHubUrl": *)"[^"]*"|\1"http://127.0.0.1:8092"|' \
    -e 's|("prefabHubApiKey": *)"[^"]*"|\1"standin-key"|' \
    -e 's|("curseforgeApiKey": *)"[^"]*"|\1"standin-key"|' \
    -e 's|("curseforgeApiUrl": *)"[^"]*"|\1"http://127.0.0.1:8091"|' "$conf"

# The image host name and certificate of the CurseForge stand-in, as it prints them.
read -r -a opts <<< "$(sed -n 's/^JVM options for the server: //p' curseforge.log)"
java "${opts[@]}" -cp "$cp:$root/target/prefabbuilder.jar" standin.ConsoleHost
