#!/bin/sh
# Starts the app under Robolectric; each line of standard input is a call of the game's scripts.
set -e
cd "$(dirname "$0")"
mvn -B -q test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt >&2
exec java -Drobolectric.usePreinstrumentedJars=false -Drobolectric.logging=stdout \
    -cp "target/classes:target/test-classes:target/monitor/classes.jar:$(cat target/classpath.txt)" \
    org.junit.runner.JUnitCore com.fenrilio.Start
