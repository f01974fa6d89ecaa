#!/usr/bin/env bash
# Sets up a local MIT Kerberos KDC for the tests of krb5remctl and coloss, as root.
# Realm TREQS.TEST on localhost, port 17088 (TCP and UDP); test principal treqs@TREQS.TEST.
# Writes under target/kdc/: krb5.conf, kdc.conf, the database, treqs.keytab and krb5kdc.log;
# the pid of krb5kdc goes to /run/treqs2-krb5kdc.pid. Idempotent: keeps what exists, starts
# krb5kdc only when it does not run, and ends by checking that `kinit -kt` works with the keytab.
set -euo pipefail
cd "$(dirname "$0")/.."
export PATH="$PATH:/usr/sbin:/sbin"

REALM=TREQS.TEST
PRINCIPAL=treqs@$REALM
PORT=17088
DIR=$(pwd)/target/kdc

if ! command -v krb5kdc >/dev/null || ! command -v kadmin.local >/dev/null || ! command -v kinit >/dev/null; then
    export DEBIAN_FRONTEND=noninteractive
    apt-get update -q
    apt-get install -y -q krb5-kdc krb5-admin-server krb5-user
fi

mkdir -p "$DIR"
export KRB5_CONFIG=$DIR/krb5.conf KRB5_KDC_PROFILE=$DIR/kdc.conf KRB5CCNAME=FILE:$DIR/ccache

cat > "$DIR/krb5.conf" <<EOF
[libdefaults]
    default_realm = $REALM
    dns_lookup_kdc = false
    dns_lookup_realm = false
    rdns = false
    udp_preference_limit = 1

[realms]
    $REALM = {
        kdc = localhost:$PORT
    }
EOF

cat > "$DIR/kdc.conf" <<EOF
[kdcdefaults]
    kdc_ports = $PORT
    kdc_tcp_ports = $PORT

[realms]
    $REALM = {
        database_name = $DIR/principal
        key_stash_file = $DIR/stash
        acl_file = $DIR/kadm5.acl
        supported_enctypes = aes256-cts-hmac-sha1-96:normal aes128-cts-hmac-sha1-96:normal
    }

[logging]
    kdc = FILE:$DIR/krb5kdc.log
EOF

# The pid file lives outside target/, which `mvn clean` deletes while krb5kdc may still run.
PIDFILE=/run/treqs2-krb5kdc.pid
pid=$(cat "$PIDFILE" 2>/dev/null || true)
running=false
if [ -n "$pid" ] && [ "$(cat "/proc/$pid/comm" 2>/dev/null)" = krb5kdc ]; then
    running=true
fi

if [ ! -f "$DIR/principal" ]; then
    rm -f "$DIR/treqs.keytab"
    kdb5_util create -s -r "$REALM" -P "$(head -c 24 /dev/urandom | base64)"
    # A krb5kdc started by this script on an older database would hand out stale keys.
    if $running; then
        kill "$pid"
        while [ -e "/proc/$pid" ]; do sleep 0.2; done
        running=false
    fi
fi
if [ ! -f "$DIR/treqs.keytab" ]; then
    kadmin.local -q "addprinc -randkey $PRINCIPAL"
    kadmin.local -q "ktadd -k $DIR/treqs.keytab $PRINCIPAL"
fi

if $running; then
    echo "krb5kdc already runs (pid $pid)"
else
    krb5kdc -r "$REALM" -P "$PIDFILE"
fi

for i in 1 2 3 4 5 6 7 8 9 10; do
    kinit -kt "$DIR/treqs.keytab" "$PRINCIPAL" && break
    [ "$i" = 10 ] && { echo "kinit -kt failed: see $DIR/krb5kdc.log" >&2; exit 1; }
    sleep 1
done
kdestroy
echo "KDC ready: realm $REALM, principal $PRINCIPAL, keytab $DIR/treqs.keytab, krb5.conf $DIR/krb5.conf"
