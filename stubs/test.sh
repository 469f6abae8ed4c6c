#!/bin/sh
# The README's test command: builds the app, makes the map data, starts the stand-ins and runs
# the tests.
set -e
cd "$(dirname "$0")/.."
mvn -B -q compile
stubs/mapdata/make.sh
stubs/services.sh
mvn -B -q test "$@"
