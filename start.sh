#!/usr/bin/env bash
# Starts the validator on this machine (run `mvn -q package` first). The folder RUN (default
# target/run) stands for the Windows install: both ProgramFiles spellings point at RUN/pf, and
# since "\" is no separator here, ICSF.xml, codFarmacia and the Logs folder are names in RUN.
# stubs/ stand in for reg and the provider, whose host resolves here through stubs/hosts.
set -euo pipefail
repo=$(cd "$(dirname "$0")" && pwd)
run=${1:-$repo/target/run}
pf=$run/pf
mkdir -p "$run"
cp "$repo/src/main/resources/ICSF.xml" "$pf\\ICSF\\ICSF\\configCSF\\ICSF.xml"
echo "${CODIGO_FARMACIA:-0123}" > "$pf\\ICSF\\ICSF\\codFarmacia"

java "$repo/stubs/CsfServer.java" 18080 farmacia01 secreto01 > "$run/CsfServer.out" 2>&1 &
stub=$!
trap 'kill $stub 2>/dev/null' EXIT
for _ in $(seq 100); do
  (exec 3<>/dev/tcp/localhost/18080) 2>/dev/null && break
  sleep 0.2
done

cd "$run"
PATH="$repo/stubs:$PATH" env "ProgramFiles(x86)=$pf" "ProgramFiles(X86)=$pf" \
  java -Djdk.net.hosts.file="$repo/stubs/hosts" ${JAVA_OPTS:-} -jar "$repo/target/icsf.jar"
