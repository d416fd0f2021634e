#!/bin/bash
# The start: builds, then launches the app in Robolectric with the stand-in shop server (see README).
# Usage: bash start.sh [deep link, e.g. eshopgr://product/id=1001] | --push <notification id> | --widget
set -euo pipefail
cd "$(dirname "$0")"
mvn -B -q process-test-classes dependency:build-classpath -Dmdep.outputFile=target/classpath.txt -Dmdep.includeScope=test
mkdir -p target/shop
java --add-opens=java.base/java.io=ALL-UNNAMED -Drobolectric.usePreinstrumentedJars=false -Djdk.net.hosts.file=target/shop/hosts \
  -Djavax.net.ssl.trustStore=target/shop/truststore.p12 -Djavax.net.ssl.trustStorePassword=changeit \
  -cp "target/test-classes:target/classes:$(cat target/classpath.txt)" gr.cyravio.eshop.gr.Start "$@"
