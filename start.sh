#!/usr/bin/env bash
# Starts the app: MainActivity in Robolectric against the backend replacement (stubs/backend).
# Prints each screen and saves target/screen-N.png. Words name what to tap next, in order:
#   ./start.sh "My Projects" "Riverside Mall" back Notifications
cd "$(dirname "$0")" && exec mvn -q -B test -Dtest=Launcher -Dsurefire.failIfNoSpecifiedTests=false -Dstart.taps="$(printf '%s|' "$@")"
