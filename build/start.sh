#!/usr/bin/env bash
# The start (README.md): builds, then runs the phone's stand-in (co.prisator.standin.start.Start) on the test class
# path in its own JVM, reading commands from standard input.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B -q test-compile dependency:build-classpath -Dmdep.outputFile=target/start.classpath -Dmdep.includeScope=test </dev/null >&2
exec java --add-opens java.base/java.io=ALL-UNNAMED -Drobolectric.usePreinstrumentedJars=false -Xmx2g -Dphone="${1:-+14155550123}" -Dinstall="${2:-}" \
  -cp "target/test-classes:target/classes:$(cat target/start.classpath)" co.prisator.standin.start.Start
