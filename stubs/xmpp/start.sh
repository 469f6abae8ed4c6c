#!/bin/sh
# Stand-in for the app's XMPP server: Debian's ejabberd with ejabberd.yml, a self-signed
# certificate for its host names and a Java trust store holding it (work/truststore.jks, which
# the tests and the start command give the JVM). Users are registered by register.sh, which the
# back end's stand-in runs at sign-up. Does nothing when it runs already. Run as root.
set -e
cd "$(dirname "$0")"
WORK=$(pwd)/work
CTL="ejabberdctl --config-dir $WORK --spool $WORK/spool --logs $WORK --node ramani@localhost"
mkdir -p $WORK/spool
if [ ! -f $WORK/server.pem ]; then
    openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj /CN=chat.example \
        -addext subjectAltName=DNS:chat.example,DNS:xmpp-host.example,DNS:conference.messaging.example \
        -keyout $WORK/key.pem -out $WORK/cert.pem 2>/dev/null
    cat $WORK/cert.pem $WORK/key.pem > $WORK/server.pem
    JAVA_HOME=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(which java)")")")}
    cp "$JAVA_HOME/lib/security/cacerts" $WORK/truststore.jks
    chmod u+w $WORK/truststore.jks
    keytool -importcert -noprompt -alias ramani-xmpp -file $WORK/cert.pem \
        -keystore $WORK/truststore.jks -storepass changeit >/dev/null 2>&1
fi
sed "s#@WORK@#$WORK#" ejabberd.yml > $WORK/ejabberd.yml
: > $WORK/ejabberdctl.cfg
cp /etc/ejabberd/inetrc $WORK/inetrc
chown -R ejabberd $WORK
if $CTL status >/dev/null 2>&1; then
    exit 0
fi
$CTL start
$CTL started
