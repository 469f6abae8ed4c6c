#!/bin/sh
# The README's start command: builds the app, makes the map data, starts the stand-ins, then
# launches the app's launcher activity under Robolectric and prints what its screens show.
set -e
cd "$(dirname "$0")/.."
mvn -B -q compile
stubs/mapdata/make.sh
stubs/services.sh
mvn -B -q test -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false 2>&1 | grep -v 'Robolectric\] WARN'
