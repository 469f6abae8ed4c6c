#!/bin/sh
# Registers an XMPP user on the ejabberd of start.sh: register.sh USER PASSWORD
cd "$(dirname "$0")"
WORK=$(pwd)/work
ejabberdctl --config-dir $WORK --spool $WORK/spool --logs $WORK --node ramani@localhost \
    register "$1" chat.example "$2"
