#!/usr/bin/env bash
# Starts the treqs2 service, after the build (mvn -B verify), in treqs2-service, where it reads
# etc/; starts the JMS broker too when none runs. JAVA_OPTS passes options to the JVM, such as
# JAVA_OPTS="-DTREQS_CLEAN_DB=yes_I_do_clean_DB -Dwrapper.jvmid=1" to empty requests, files and
# tapes at start.
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)

bash "$root/scripts/broker.sh"

cd "$root/treqs2-service"
exec java ${JAVA_OPTS:-} \
    -Djava.security.auth.login.config=etc/jaas.conf \
    -Dorg.apache.activemq.SERIALIZABLE_PACKAGES=java,fr.seltatix.cc.storage.treqs2 \
    -cp "$root/treqs2-core/target/classes:target/classes:$(cat target/classpath.txt)" \
    fr.seltatix.cc.storage.treqs2.service.Main
