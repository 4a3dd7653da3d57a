#!/usr/bin/env bash
# Stand-in for the Windows share that Read_File_Activity (SMB2, smbj) reads the stock file from:
# Debian's samba (apt-get install samba), smbd on 127.0.0.1 port 445 (needs root), with its own small
# smb.conf, one share and one user made with smbpasswd, all under one folder of its own.
#
#   stubs/samba/smb_server.sh start [DIR]   starts smbd; the share's folder is DIR/share
#   stubs/samba/smb_server.sh stop  [DIR]   stops the smbd started with that DIR, by its pid
#
# DIR defaults to /tmp/scarlet_samba. Share "scarlet", user root, password "scarlet-pass", domain
# WORKGROUP (SMB_SHARE, SMB_USER and SMB_PASSWORD change them). The SMB user must be a Unix user;
# root is taken so that no account is added to this machine.
set -euo pipefail
DIR=$(realpath -m "${2:-/tmp/scarlet_samba}")
SHARE=${SMB_SHARE:-scarlet}
SMB_USER=${SMB_USER:-root}
SMB_PASSWORD=${SMB_PASSWORD:-scarlet-pass}
CONF=$DIR/smb.conf
PID_FILE=$DIR/run/smbd.pid

stop() {
    if [ -f "$PID_FILE" ]; then
        pid=$(cat "$PID_FILE")
        kill "$pid" 2>/dev/null || true
        for _ in $(seq 50); do kill -0 "$pid" 2>/dev/null || break; sleep 0.1; done
        rm -f "$PID_FILE"
    fi
}

case "${1:-}" in
start)
    stop
    mkdir -p "$DIR/share" "$DIR/private" "$DIR/lock" "$DIR/state" "$DIR/cache" "$DIR/run"
    cat > "$CONF" <<CONF
[global]
    workgroup = WORKGROUP
    server role = standalone server
    interfaces = 127.0.0.1
    bind interfaces only = yes
    smb ports = 445
    disable netbios = yes
    server min protocol = SMB2
    map to guest = never
    passdb backend = tdbsam:$DIR/private/passdb.tdb
    private dir = $DIR/private
    lock directory = $DIR/lock
    state directory = $DIR/state
    cache directory = $DIR/cache
    pid directory = $DIR/run
    ncalrpc dir = $DIR/run/ncalrpc
    log file = $DIR/smbd.log
    load printers = no
    printcap name = /dev/null
    disable spoolss = yes
[$SHARE]
    path = $DIR/share
    read only = no
    valid users = $SMB_USER
CONF
    printf '%s\n%s\n' "$SMB_PASSWORD" "$SMB_PASSWORD" | smbpasswd -c "$CONF" -s -a "$SMB_USER" > /dev/null
    smbd -D -s "$CONF"
    for _ in $(seq 100); do
        if [ -f "$PID_FILE" ] && kill -0 "$(cat "$PID_FILE")" 2>/dev/null \
                && (exec 3<>/dev/tcp/127.0.0.1/445) 2>/dev/null; then
            echo "smbd $(cat "$PID_FILE") on 127.0.0.1:445, share $SHARE at $DIR/share"
            exit 0
        fi
        sleep 0.1
    done
    echo "smbd did not start, see $DIR/smbd.log" >&2
    exit 1
    ;;
stop)
    stop
    ;;
*)
    echo "usage: $0 start|stop [DIR]" >&2
    exit 2
    ;;
esac
