#!/bin/sh
# The README's test command: builds the app, makes the map data the tests need and runs the tests.
set -e
cd "$(dirname "$0")/.."
mvn -B -q compile
stubs/mapdata/make.sh
mvn -B -q test "$@"
