#!/usr/bin/env bash
# Builds every module and runs every test. Installs what the build needs when it is missing.
set -euo pipefail
cd "$(dirname "$0")/.."

if ! command -v mvn >/dev/null || ! command -v javac >/dev/null; then
    apt-get update -q
    apt-get install -y -q openjdk-17-jdk-headless maven
fi

# Kerberos KDC of the tests of krb5remctl and coloss
bash scripts/kdc.sh
# JMS broker of the service's tests
bash scripts/broker.sh

mvn -B verify
