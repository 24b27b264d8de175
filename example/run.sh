#!/usr/bin/env bash
# Builds the SDK and runs the example against the services that stubs/services.sh started.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -q -B compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
CP=target/classes:$(cat target/classpath.txt)
mkdir -p target/example
javac -d target/example -cp "$CP" example/Example.java
java -cp "target/example:$CP" Example
