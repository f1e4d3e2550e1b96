#!/usr/bin/env bash
# Starts the help desk on http://localhost:8080/ (Jetty), with the working directory in bin/.
# The database is created under ../db on the first start. Extra arguments go to Maven (e.g. -Djetty.port=9090).
set -e
cd "$(dirname "$0")"
exec mvn -q -f ../pom.xml -Dmaven.test.skip=true jetty:run "$@"
