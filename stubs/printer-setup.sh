#!/usr/bin/env bash
# Stand-in printer: starts CUPS on this machine with a cups-pdf queue named PDF as the default
# printer, so that what the program prints lands as PDF files in /var/spool/cups-pdf/ (one folder
# per user). Needs Debian's cups, cups-client, cups-bsd (lpr, which Java's printing calls) and
# printer-driver-cups-pdf.
set -e
sed -i 's|^#\?Out .*|Out /var/spool/cups-pdf/${USER}|' /etc/cups/cups-pdf.conf
pgrep -x cupsd >/dev/null || /usr/sbin/cupsd
for i in $(seq 1 50); do lpstat -r >/dev/null 2>&1 && break; sleep 0.2; done
lpadmin -p PDF -v cups-pdf:/ -E -P /usr/share/ppd/cups-pdf/CUPS-PDF_opt.ppd
lpadmin -d PDF
lpstat -d
