#!/usr/bin/env bash
# Starts one program of this checkout, with every address on this machine:
#   ./start.sh dev        start A: HSQLDB's server (metricsdb on 9101), the manager REST stand-in
#                         on 8090 and MyMain (Jetty on 8091)
#   ./start.sh prod       start B: the manager REST stand-in on 8090 and target/ui.war in Jetty 9.4
#                         (jetty-runner) on 8080, where DbConfig starts the metrics DB on 9101
#   ./start.sh simulator  start C: the load simulator
# It builds the war first where there is none. Ctrl-C stops all that it started.
set -euo pipefail
cd "$(dirname "$0")"
JETTY_VERSION=9.4.58.v20250814
[ -f target/ui.war ] || mvn -B -q package -DskipTests
mvn -B -q dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
CP="target/classes:$(cat target/classpath.txt)"
STANDIN="-Dcom.mileren.manager.servers=localhost -Dcom.mileren.manager.admin-rest.port=8090"
trap 'kill $(jobs -p) 2>/dev/null || true' EXIT

case "${1:-}" in
  dev)
    # MyMain finds this checkout at <projectDir>/xap-tools/xap-new-webui.
    mkdir -p target/dev/xap-tools target/dev/home/config/ui
    ln -sfn "$PWD" target/dev/xap-tools/xap-new-webui
    java -cp "$CP" org.hsqldb.server.Server --address 127.0.0.1 --port 9101 \
        --database.0 file:target/dev/db/metricsdb --dbname.0 metricsdb --silent true &
    java -cp "$CP" com.mileren.rest.standin.ManagerRestServer 8090 stubs/manager-rest &
    java -cp "$CP" $STANDIN -Dcom.mileren.home=target/dev/home -DprojectDir=target/dev com.mileren.newwebui.MyMain
    ;;
  prod)
    mvn -B -q dependency:copy -Dartifact=org.eclipse.jetty:jetty-runner:$JETTY_VERSION -DoutputDirectory=target
    mkdir -p target/home/config/ui
    java -cp "$CP" com.mileren.rest.standin.ManagerRestServer 8090 stubs/manager-rest &
    java $STANDIN -Dcom.mileren.home=target/home -Dcom.mileren.metrics.reporters=com.mileren.metrics.hsqldb.HsqlDbReporter \
        -jar target/jetty-runner-$JETTY_VERSION.jar --host 127.0.0.1 --port 8080 target/ui.war
    ;;
  simulator)
    java -cp "$CP" com.mileren.newwebui.db.LoadSimulator
    ;;
  *)
    echo "usage: $0 dev|prod|simulator" >&2
    exit 2
    ;;
esac
