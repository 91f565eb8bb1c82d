#!/bin/bash
# Starts or stops the local grid that the program and its tests use (Debian 12, as root):
# Debian's globus-gridftp-server on 127.0.0.1:2811 (popen/tar enabled) and 127.0.0.1:2812 (without),
# myproxy-server on 127.0.0.1:7512, a throw-away CA with host and user certificates, trust roots, a
# grid-mapfile, a user proxy at the caller's default proxy path, and the user's credential stored in
# MyProxy.
#   scripts/localgrid.sh start|stop
set -euo pipefail
P=/tmp/fbirn-localgrid
GRIDFTP_PORT=2811
PLAIN_GRIDFTP_PORT=2812     # a GridFTP server without the popen driver, so without tar streaming
MYPROXY_PORT=7512
GRID_USER=griduser          # local account the user DN is mapped to
MP_USER=fbirnuser           # MyProxy username
MP_PASS=fbirnpass123        # MyProxy passphrase

stop() {
  for f in $P/*.pid; do
    [ -f "$f" ] && kill "$(cat "$f")" 2>/dev/null || true; rm -f "$f"
  done
}

case "${1:-}" in
  stop) stop; exit 0 ;;
  start) ;;
  *) echo "usage: $0 start|stop" >&2; exit 2 ;;
esac

mkdir -p $P && chmod 755 $P && cd $P
stop
sleep 0.5

if [ ! -x /usr/sbin/globus-gridftp-server ] || [ ! -x /usr/sbin/myproxy-server ] || ! command -v myproxy-init >/dev/null; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq \
    globus-gridftp-server-progs libglobus-xio-popen-driver globus-gass-copy-progs \
    globus-proxy-utils globus-gsi-cert-utils-progs myproxy-server myproxy myproxy-admin \
    openssl tar iproute2 >/dev/null
fi

# CA, host and user certificates (RSA 2048, SHA-256)
CA=$P/ca; rm -rf $CA; mkdir -p $CA
CA_DN="/C=US/O=LocalGrid/CN=Local Test CA"
openssl req -x509 -newkey rsa:2048 -sha256 -nodes -days 3650 -subj "$CA_DN" \
  -keyout $CA/ca.key -out $CA/ca.pem \
  -addext "basicConstraints=critical,CA:true" -addext "keyUsage=critical,keyCertSign,cRLSign" \
  -addext "subjectKeyIdentifier=hash" 2>/dev/null
sign() { # name subject extensions
  openssl req -new -newkey rsa:2048 -sha256 -nodes -subj "$2" -keyout $CA/$1.key -out $CA/$1.csr 2>/dev/null
  printf "$3" > $CA/$1.ext
  openssl x509 -req -in $CA/$1.csr -CA $CA/ca.pem -CAkey $CA/ca.key -CAcreateserial \
    -days 825 -sha256 -extfile $CA/$1.ext -out $CA/$1.pem 2>/dev/null
}
sign host "/C=US/O=LocalGrid/CN=localhost" "basicConstraints=critical,CA:false\nkeyUsage=critical,digitalSignature,keyEncipherment\nextendedKeyUsage=serverAuth,clientAuth\nsubjectAltName=DNS:localhost,IP:127.0.0.1\n"
sign user "/C=US/O=LocalGrid/OU=People/CN=Test User" "basicConstraints=critical,CA:false\nkeyUsage=critical,digitalSignature,keyEncipherment,dataEncipherment\nextendedKeyUsage=clientAuth\n"

# trust roots: <hash>.0 and <hash>.signing_policy for both hash kinds
TD=/etc/grid-security/certificates; mkdir -p $TD
for h in $(openssl x509 -in $CA/ca.pem -noout -hash) $(openssl x509 -in $CA/ca.pem -noout -subject_hash_old); do
  cp $CA/ca.pem $TD/$h.0
  printf "access_id_CA   X509   '%s'\npos_rights     globus CA:sign\ncond_subjects  globus '\"/C=US/O=LocalGrid/*\"'\n" \
    "$CA_DN" > $TD/$h.signing_policy
done
install -m 644 $CA/host.pem /etc/grid-security/hostcert.pem
install -m 600 $CA/host.key /etc/grid-security/hostkey.pem
mkdir -p /etc/grid-security/myproxy
install -m 644 $CA/host.pem /etc/grid-security/myproxy/hostcert.pem
install -m 600 $CA/host.key /etc/grid-security/myproxy/hostkey.pem

# local account, user credential and grid-mapfile
id $GRID_USER >/dev/null 2>&1 || useradd -m -s /bin/bash $GRID_USER
for home in $HOME /home/$GRID_USER; do
  mkdir -p $home/.globus
  install -m 644 $CA/user.pem $home/.globus/usercert.pem
  install -m 400 $CA/user.key $home/.globus/userkey.pem
done
chown -R $GRID_USER: /home/$GRID_USER/.globus
USER_DN=$(openssl x509 -in $CA/user.pem -noout -subject -nameopt compat | sed 's/^subject=//')
echo "\"$USER_DN\" $GRID_USER" > /etc/grid-security/grid-mapfile

# RFC 3820 proxy at the caller's default proxy path
grid-proxy-init -q -rfc -bits 2048 -valid 24:00 -cert $HOME/.globus/usercert.pem \
  -key $HOME/.globus/userkey.pem -out /tmp/x509up_u$(id -u)

# servers, on loopback only
mkdir -p $P/myproxy-store && chmod 700 $P/myproxy-store
cat > $P/myproxy-server.config <<'CONF'
accepted_credentials  "*"
authorized_retrievers "*"
default_retrievers    "*"
authorized_renewers   "*"
default_renewers      "none"
CONF
X509_USER_CERT=/etc/grid-security/myproxy/hostcert.pem X509_USER_KEY=/etc/grid-security/myproxy/hostkey.pem \
  /usr/sbin/myproxy-server -l 127.0.0.1 -p $MYPROXY_PORT -c $P/myproxy-server.config \
    -s $P/myproxy-store -P $P/myproxy.pid > $P/myproxy.log 2>&1
nohup /usr/sbin/globus-gridftp-server -p $GRIDFTP_PORT \
  -control-interface 127.0.0.1 -data-interface 127.0.0.1 -port-range 50900,50999 \
  -fs-whitelist file,popen -popen-whitelist tar:/bin/tar \
  -l $P/gridftp.log > $P/gridftp.out 2>&1 &
echo $! > $P/gridftp.pid
nohup /usr/sbin/globus-gridftp-server -p $PLAIN_GRIDFTP_PORT \
  -control-interface 127.0.0.1 -data-interface 127.0.0.1 -port-range 51000,51099 \
  -l $P/gridftp-plain.log > $P/gridftp-plain.out 2>&1 &
echo $! > $P/gridftp-plain.pid
for i in $(seq 50); do
  ss -ltn | grep -q "127.0.0.1:$GRIDFTP_PORT " && ss -ltn | grep -q "127.0.0.1:$PLAIN_GRIDFTP_PORT " \
    && ss -ltn | grep -q "127.0.0.1:$MYPROXY_PORT " && break
  sleep 0.1
done

# the user's credential in MyProxy, stored as the mapped user (as root the tools use the host cert)
su $GRID_USER -s /bin/bash -c "echo '$MP_PASS' | myproxy-init -s localhost -p $MYPROXY_PORT \
   -l $MP_USER -a -S -c 168 -t 12" >/dev/null
echo "local grid started: gridftp 127.0.0.1:$GRIDFTP_PORT (without tar streaming :$PLAIN_GRIDFTP_PORT), myproxy 127.0.0.1:$MYPROXY_PORT, proxy /tmp/x509up_u$(id -u)"
