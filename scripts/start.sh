#!/usr/bin/env bash
# The start: builds the app, then runs it under Robolectric from its launcher activity (start/java/Start.java).
# Steps, in order, as a user drives a phone: tap:<id>  row:<list id>:<index>  type:<id>:<text or stars>  back  wait:<seconds>  restart
# Prints each screen that comes up with its visible texts, and saves it as screens/NN-<Activity>.png.
# MVN overrides the Maven command (e.g. MVN="mvn -o"); JAVA_OPTS is passed to java (e.g. -Drobolectric.logging=stdout).
set -euo pipefail
cd "$(dirname "$0")/.."
${MVN:-mvn} -B -q test-compile dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/start-classpath.txt
java ${JAVA_OPTS:-} -cp "target/test-classes:target/classes:$(cat target/start-classpath.txt)" \
  -Drobolectric.usePreinstrumentedJars=false Start "$@"
