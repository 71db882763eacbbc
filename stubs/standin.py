#!/usr/bin/env python3
"""Stand-in for the outside services of the Santa shop program that can't be had on this machine:
the back office (BE, reached at the saved Sync Setting endpoint), the OMS (reached at the saved OMS
endpoint setting), the ERP (D365) with its Azure AD sign-in (ADAL and MSAL token flows), the
connectivity check, the update feed, and a mail (SMTP) receiver.

One HTTP port answers plain calls, absolute-form proxy calls (GET http://host/path) and CONNECT
tunnels, which it ends with TLS using a certificate for the asked host signed by a local CA made at
the first start. Each host is learned from the request. What the program sends is kept in memory and
in <dir>/state.json; reference data comes from data.json beside this file. Mail goes to <dir>/mail/.

    python3 stubs/standin.py --port 8099 --smtp-port 2525 --dir /tmp/santa-standin

Python 3 standard library only; uses the openssl and keytool commands for the CA and truststore.
"""
import argparse
import base64
import copy
import email.parser
import email.policy
import email.utils
import json
import os
import re
import secrets
import shutil
import socketserver
import ssl
import subprocess
import sys
import threading
import time
import urllib.parse
from datetime import datetime, timedelta
from email.message import EmailMessage
from http.server import BaseHTTPRequestHandler

HERE = os.path.dirname(os.path.abspath(__file__))
DIR = PORT = None
D = {}          # data.json
S = {}          # state: everything the program sent
LOCK = threading.RLock()
CERT_LOCK = threading.Lock()
TLS = {}        # host -> SSLContext
TOKENS = {}     # access token -> (client id, expiry)
NO_DATE = '0001-01-01T00:00:00'
LISTS = ('sales', 'transfers', 'vouchers', 'customers', 'suppliers', 'products', 'storeItems', 'movements',
         'pos', 'batches', 'templates', 'actionMaps', 'crossDocks', 'sms')
DATE_KEYS = {'createdat', 'dateused', 'validfrom', 'validtill', 'requestdate', 'lastupdateddate', 'approvaldate',
             'releasedate', 'returndate', 'dateaccept', 'dateaccepted', 'datecreated', 'docdate', 'deliverydate',
             'dateapproved', 'transdate', 'date', 'createddate'}


def log(*a):
    print(time.strftime('%H:%M:%S'), *a, file=sys.stderr, flush=True)


# ---------------------------------------------------------------- state, dates, small helpers

def load():
    global D, S
    D = json.load(open(os.path.join(HERE, 'data.json'), encoding='utf-8'))
    op = D.get('openingStock', {})
    D['movements'] = [dict(itemId=i, itemName=(product(i) or {}).get('itemName', ''), transType='Opening balance',
                           transNo='OB-' + loc, location=loc, statusIssue='', statusReceipt='Purchased', quantity=q,
                           transDate=op.get('date', NO_DATE))
                      for loc, items in op.items() if isinstance(items, dict) for i, q in items.items()]
    p = os.path.join(DIR, 'state.json')
    S = json.load(open(p, encoding='utf-8')) if os.path.exists(p) else {}
    S.setdefault('seq', {})
    for k in LISTS:
        S.setdefault(k, [])


def save():
    p = os.path.join(DIR, 'state.json')
    with open(p + '.tmp', 'w', encoding='utf-8') as f:
        json.dump(S, f, indent=1)
    os.replace(p + '.tmp', p)


def nxt(kind, prefix='', width=6, taken=lambda code: False):
    while True:
        S['seq'][kind] = S['seq'].get(kind, 0) + 1
        code = '%s%0*d' % (prefix, width, S['seq'][kind])
        if not taken(code):
            return code


def now():
    return datetime.now().replace(microsecond=0)


def nows():
    return now().strftime('%Y-%m-%dT%H:%M:%S')


def parse_dt(s):
    """Reads the date forms the program sends (and java.util.Date.toString()); None if not a date."""
    if not isinstance(s, str) or not s.strip():
        return None
    s = s.strip()
    m = re.match(r'^\w{3} (\w{3} \d{1,2} \d\d:\d\d:\d\d) \S+ (\d{4})$', s)
    if m:
        s = m.group(1) + ' ' + m.group(2)
    s = re.sub(r'(\d\d:\d\d:\d\d)[.,]\d+', r'\1', s)
    s = re.sub(r'(?<=\d\d:\d\d:\d\d)(Z|[+-]\d\d:?\d\d)$', '', s)
    for fmt in ('%Y-%m-%dT%H:%M:%S', '%Y-%m-%d %H:%M:%S', '%Y-%m-%d', '%d/%m/%Y %H:%M:%S', '%d/%m/%Y',
                '%d-%m-%Y %H:%M:%S', '%d-%m-%Y', '%b %d %H:%M:%S %Y'):
        try:
            return datetime.strptime(s, fmt)
        except ValueError:
            pass
    return None


def out(o):
    """Copy for a reply: dates as yyyy-MM-ddTHH:mm:ss, the stand-in's own '_' keys left out."""
    if isinstance(o, list):
        return [out(x) for x in o]
    if not isinstance(o, dict):
        return o
    res = {}
    for k, v in o.items():
        if not k.startswith('_'):
            d = parse_dt(v) if k.lower() in DATE_KEYS else None
            res[k] = '%04d-%02d-%02dT%02d:%02d:%02d' % d.timetuple()[:6] if d else out(v)
    return res


def low(v):
    return str(v if v is not None else '').strip().lower()


def has(text, *vals):
    return not text or any(low(text) in low(v) for v in vals)


def in_range(d, start, end):
    d = parse_dt(d) if isinstance(d, str) else d
    a, b = parse_dt(start), parse_dt(end)
    if b and len(end.strip()) <= 10:
        b += timedelta(days=1) - timedelta(seconds=1)
    return (not a or (d and d >= a)) and (not b or (d and d <= b))


def product(code):
    return next((p for p in D.get('products', []) + S.get('products', []) if low(p['itemId']) == low(code)), None)


def store(code):
    return next((s for s in D['stores'] if low(s['locationId']) == low(code)), None)


def price(p):
    base = [x for x in p.get('prices', []) if x.get('priceGroup') == 'BasePrice']
    return max(base, key=lambda x: parse_dt(x.get('fromDate')) or datetime.min)['amount'] if base else 0


def stock():
    """(store, item) -> [quantity, last change]: opening stock plus every movement since."""
    st = {}
    for m in D['movements'] + S['movements']:
        e = st.setdefault((low(m['location']), low(m['itemId'])), [0, None, m['location'], m['itemId']])
        e[0] += m['quantity']
        d = parse_dt(m['transDate'])
        e[1] = d if not e[1] or (d and d > e[1]) else e[1]
    for loc, item, day in S['storeItems']:
        e = st.setdefault((low(loc), low(item)), [0, None, loc, item])
        e[1] = e[1] or parse_dt(day)
    return st


def qty(loc, item):
    return stock().get((low(loc), low(item)), [0])[0]


def move(loc, item, q, ttype, no, issue='', receipt=''):
    if q:
        S['movements'].append(dict(itemId=item, itemName=(product(item) or {}).get('itemName', ''), transType=ttype,
                                   transNo=str(no), location=loc, statusIssue=issue, statusReceipt=receipt,
                                   quantity=q, transDate=nows()))


def num(v):
    try:
        return float(v or 0)
    except (TypeError, ValueError):
        return 0


def write_mail(raw, name_hint='mail'):
    os.makedirs(os.path.join(DIR, 'mail'), exist_ok=True)
    p = os.path.join(DIR, 'mail', '%s-%s-%s.eml' % (time.strftime('%Y%m%d-%H%M%S'), name_hint, secrets.token_hex(3)))
    with open(p, 'wb') as f:
        f.write(raw)
    log('mail written', p)
    return p


def notify(subject, body):
    """A mail the back office sends (approval requests and the like), kept as .eml like any other mail."""
    m = EmailMessage()
    m['From'] = D['mail']['from']
    m['To'] = ', '.join(D['mail']['approvals'])
    m['Date'] = email.utils.formatdate(localtime=True)
    m['Subject'] = subject
    m.set_content(body)
    write_mail(m.as_bytes(), 'backoffice')


class Req:
    def __init__(self, method, host, base, path, query, headers, body):
        self.method, self.host, self.base, self.path, self.headers, self.body = method, host, base, path, headers, body
        self.q = {k.lower(): v[-1] for k, v in urllib.parse.parse_qs(query, keep_blank_values=True).items()}

    def text(self):
        try:
            return self.body.decode('utf-8')
        except UnicodeDecodeError:
            return self.body.decode('latin-1')      # Apache StringEntity sends ISO-8859-1

    def json(self):
        t = self.text().strip()
        return json.loads(t) if t else None

    def form(self):
        return {k: v[-1] for k, v in urllib.parse.parse_qs(self.text(), keep_blank_values=True).items()}

    def parts(self):
        """multipart/form-data -> {name: (filename, bytes)}"""
        ct = self.headers.get('Content-Type', '')
        if 'multipart/' not in ct.lower() and self.body.startswith(b'--'):     # boundary from the body itself
            ct = 'multipart/form-data; boundary="%s"' % self.body.split(b'\r\n', 1)[0][2:].decode('latin-1')
        msg = email.parser.BytesParser(policy=email.policy.HTTP).parsebytes(
            b'Content-Type: ' + ct.encode('latin-1') + b'\r\n\r\n' + self.body)
        return {p.get_param('name', header='content-disposition'): (p.get_filename(), p.get_payload(decode=True) or b'')
                for p in msg.iter_parts()} if msg.is_multipart() else {}

    def payload(self):
        if 'multipart/' in self.headers.get('Content-Type', '').lower() or self.body.startswith(b'--'):
            data = self.parts().get('payload', (None, b''))[1]
            try:
                return json.loads(data.decode('utf-8'))
            except UnicodeDecodeError:
                return json.loads(data.decode('latin-1'))
        return self.json()


# ---------------------------------------------------------------- OMS: sales, customers, vouchers, terms

def find_sale(store_id, inv):
    return next((s for s in S['sales'] if low(s.get('storeId')) == low(store_id)
                 and low(s.get('invoiceNumber')) == low(inv)), None)


def customer_for(s):
    """The back office keeps each sale's customer; a new one gets an account number."""
    if s.get('customerAccount'):
        return
    phone = low(s.get('customerPhone')).lstrip('0')
    c = next((c for c in D['customers'] + S['customers'] if phone and low(c['phoneNumber']).lstrip('0') == phone), None)
    if not c and (phone or s.get('customerName')):
        first, _, last = (s.get('customerName') or '').partition(' ')
        c = dict(phoneNumber=s.get('customerPhone', ''), customerAccount=nxt('customer', 'CUS-', 6, lambda a: any(
                     x['customerAccount'] == a for x in D['customers'] + S['customers'])),
                 email=s.get('customerEmail', ''), firstName=first, lastName=last)
        S['customers'].append(c)
    if c:
        s['customerAccount'] = c['customerAccount']


def sale_status(s):
    approved = [a for a in s.get('salesApprovedBy') or [] if a and a.strip()]
    if s.get('salesOrderStatus') in (None, 'PENDING', 'APPROVED'):
        if not s.get('isManualSale') or approved or s.get('salesOrderStatus') == 'APPROVED':
            s['salesOrderStatus'] = 'COMPLETED'
        else:
            s['salesOrderStatus'] = 'PENDING'
    if s['salesOrderStatus'] == 'COMPLETED':
        s['salesId'] = s.get('salesId') or nxt('salesId', 'SO-')
        if not s.get('_stocked'):
            s['_stocked'] = True
            for ln in s.get('salesOrderLines', []):
                move(s.get('storeId', ''), ln.get('itemId', ''), -int(num(ln.get('quantity'))), 'Sales',
                     s.get('salesId'), issue='Sold')


def approval_mail(s, r):
    link = '%s/_standin/sale/%%s?store=%s&invoice=%s' % (r.base, urllib.parse.quote(s.get('storeId', '')),
                                                         urllib.parse.quote(str(s.get('invoiceNumber', ''))))
    lines = '\n'.join('  %s  %s  x%s  at %s (list price %s)' % (ln.get('itemId'), ln.get('itemName'), ln.get('quantity'),
                                                              ln.get('priceSold'), ln.get('price'))
                      for ln in s.get('salesOrderLines', []))
    notify('Manual sale %s at %s needs approval' % (s.get('invoiceNumber'), s.get('storeId')),
           'Sold by %s to %s (%s).\nComment: %s\n\n%s\n\nTotal: %s\n\nApprove: %s\nDecline: %s\n'
           % (s.get('soldBy'), s.get('customerName'), s.get('customerPhone'), s.get('salesComment'), lines,
              s.get('totalAmount'), link % 'approve', link % 'decline'))


def oms_post_sales(r, update=False):
    res = []
    for so in r.json() or []:
        s = find_sale(so.get('storeId'), so.get('invoiceNumber'))
        if s is None:
            if update:
                continue
            s = dict(so)
            S['sales'].append(s)
            customer_for(s)
            sale_status(s)
            if s['salesOrderStatus'] == 'PENDING':
                approval_mail(s, r)
        else:
            if update:      # keep what the back office added to each line (returns)
                old = {low(ln.get('itemId')): ln for ln in s.get('salesOrderLines', [])}
                keep = {k: s[k] for k in ('salesOrderStatus', 'salesId', '_stocked', 'customerAccount') if k in s}
                s.update(so)
                s.update(keep)
                for ln in s.get('salesOrderLines', []):
                    for k in ('lineStatus', 'returnQty'):
                        if k in old.get(low(ln.get('itemId')), {}):
                            ln[k] = old[low(ln.get('itemId'))][k]
            elif so.get('salesApprovedBy'):
                s['salesApprovedBy'] = so['salesApprovedBy']
            sale_status(s)
        res.append(out(s))
    return 200, res


def oms_get_sale(r):
    cond = json.loads(r.q.get('condition') or '{}')
    return 200, [out(s) for s in S['sales'] if all(low(s.get(k)) == low(v) for k, v in cond.items())]


def oms_sales_between(r, frm, to, st):
    invs = [x for x in re.split(r'[^A-Za-z0-9-]+', r.q.get('condition', '')) if x]
    return 200, [out(s) for s in S['sales'] if (low(st) == 'all' or low(s.get('storeId')) == low(st))
                 and (low(s.get('invoiceNumber')) in map(low, invs) if invs else in_range(s.get('createdAt'), frm, to))]


def oms_sale_mail(r, inv, st):
    s = find_sale(st, inv)
    if not s:
        return 404, {'message': 'Sale %s of store %s not found' % (inv, st)}
    approval_mail(s, r)
    return 200, {'message': 'Mail sent'}


def standin_sale_decision(r, what):
    s = find_sale(r.q.get('store'), r.q.get('invoice'))
    if not s:
        return 404, 'No such sale'
    by = r.q.get('by') or ', '.join(D['mail']['approvals'])
    if s.get('salesOrderStatus') != 'PENDING':
        return 409, 'Sale %s is %s, not pending' % (s['invoiceNumber'], s['salesOrderStatus'])
    if what == 'approve':
        s['salesOrderStatus'], s['salesApprovedBy'] = 'APPROVED', (s.get('salesApprovedBy') or []) + [by]
        s['salesId'] = s.get('salesId') or nxt('salesId', 'SO-')
    else:
        s['salesOrderStatus'], s['salesRejectedBy'] = 'CANCELLED', (s.get('salesRejectedBy') or []) + [by]
    return 200, 'Sale %s is now %s' % (s['invoiceNumber'], s['salesOrderStatus'])


def oms_return(r):
    b = r.json() or {}
    s = find_sale(b.get('storeId'), b.get('invoiceNumber')) or next(
        (x for x in S['sales'] if b.get('salesId') and x.get('salesId') == b.get('salesId')), None)
    if not s:
        return 404, {'message': 'Sale %s not found' % b.get('invoiceNumber')}
    lines = {low(ln.get('itemId')): ln for ln in s.get('salesOrderLines', [])}
    for x in b.get('lines', []):
        ln = lines.get(low(x.get('itemId')))
        if ln is None or int(num(x.get('returnQty'))) + int(num(ln.get('returnQty'))) > int(num(ln.get('quantity'))):
            return 200, [{'salesOrderStatus': s.get('salesOrderStatus', 'PENDING'), 'salesOrderLines': [],
                          'syncError': 'Return quantity of %s is more than was sold' % x.get('itemId')}]
    for x in b.get('lines', []):
        q = int(num(x.get('returnQty')))
        if q:
            ln = lines[low(x['itemId'])]
            ln['returnQty'], ln['lineStatus'] = int(num(ln.get('returnQty'))) + q, 'RETURNED'
            move(s.get('storeId', ''), ln['itemId'], q, 'Sales return', s.get('salesId', ''), receipt='Received')
    s.update(salesOrderStatus='RETURNED', returnComment=b.get('returnComment', ''), returnedBy=b.get('returnedBy', ''))
    return 200, [{'salesOrderStatus': 'RETURNED', 'syncError': '',
                  'salesOrderLines': [{'itemId': ln['itemId'], 'returnQty': int(num(ln.get('returnQty')))}
                                      for ln in s['salesOrderLines'] if num(ln.get('returnQty'))]}]


def oms_customers(r, text):
    return 200, [c for c in D['customers'] + S['customers']
                 if text.strip() and has(text, c['phoneNumber'], c['customerAccount'], c.get('email'),
                                         (c.get('firstName') or '') + ' ' + (c.get('lastName') or ''))]


def voucher(code):
    return next((v for v in S['vouchers'] if low(v.get('code')) == low(code)), None)


def oms_validate_voucher(r, code):
    v = voucher(code)
    ok = v and not v.get('isUsed') and in_range(now(), v.get('validFrom'), v.get('validTill'))
    return 200, [{'promoVoucherAmt': v.get('promoVoucherAmt', 0), 'code': v['code'], 'minAmt': v.get('minAmt', 0)}] if ok else []


def oms_mark_voucher(r):
    b = r.json() or {}
    v = voucher(b.get('code'))
    if not v:
        return 404, {'message': 'Voucher %s not found' % b.get('code')}
    if v.get('isUsed'):
        return 409, {'message': 'Voucher %s was already used' % v['code']}
    v.update({k: b[k] for k in ('invoiceNumber', 'dateUsed', 'storeName', 'customerName', 'customerCode', 'storeUser')
              if k in b}, isUsed=True)
    v.update(storeCode=v.get('storeName', ''), invoiceNumber=str(v.get('invoiceNumber', '')))
    return 200, out(v)


def oms_create_vouchers(r):
    made = []
    for b in r.json() or []:
        if voucher(b.get('code')):
            continue
        v = dict(b, createdAt=nows(), status='Posted')
        S['vouchers'].append(v)
        made.append(out(v))
    return 200, made


# ---------------------------------------------------------------- OMS: transfer orders (BE sees them as requests)

def transfer(code):
    return next((t for t in S['transfers'] if low(t.get('recId')) == low(code)), None)


def line_of(t, item):
    return next((ln for ln in t.get('transferOrderLines', []) if low(ln.get('itemId')) == low(item)), None)


def oms_create_transfer(r):
    made = None
    for b in r.json() or []:
        t = transfer(b.get('recId'))
        if t is None:
            t = dict(b, transferId=nxt('transfer', 'TO-'))
            S['transfers'].append(t)
            notify('Transfer %s needs approval' % t['transferId'],
                   '%s requests %s from %s to %s (%s).\nReason: %s\n\n%s\n' % (
                       t.get('requestUser'), t.get('requesttype'), t.get('fromLocationName') or t.get('fromLocationCode'),
                       t.get('toLocationName') or t.get('toLocationCode'), t.get('recId'), t.get('requestReason'),
                       '\n'.join('  %s  %s  x%s' % (ln.get('itemId'), ln.get('itemName'), ln.get('quantityTransfer'))
                                 for ln in t.get('transferOrderLines', []))))
        t['lastUpdatedDate'] = nows()
        made = t
    return 200, out(made or {})


def oms_transfers_changed(r, since, loc, name, b2b=None):
    return 200, [out(t) for t in S['transfers'] if low(loc) in (low(t.get('fromLocationCode')), low(t.get('toLocationCode')))
                 and (not b2b or t.get('isB2B')) and in_range(t.get('lastUpdatedDate'), since, '')]


def oms_get_transfer(r):
    cond = json.loads(r.q.get('condition') or '{}')
    return 200, [out(t) for t in S['transfers'] if all(low(t.get(k)) == low(v) for k, v in cond.items())]


def oms_transfers_between(r, frm, to, st):
    return 200, [out(t) for t in S['transfers'] if in_range(t.get('requestDate'), frm, to)
                 and (low(st) == 'all' or low(st) in (low(t.get('fromLocationCode')), low(t.get('toLocationCode'))))]


def oms_transfer_mail(r, code):
    t = transfer(code) or next((t for t in S['transfers'] if low(t.get('transferId')) == low(code)), None)
    if not t:
        return 404, {'message': 'Transfer %s not found' % code}
    notify('Transfer %s (%s) needs your attention' % (t.get('transferId'), t.get('recId')),
           'Status: %s\nFrom %s to %s, requested by %s.\n' % (t.get('status'), t.get('fromLocationCode'),
                                                               t.get('toLocationCode'), t.get('requestUser')))
    return 200, {'message': 'Mail sent'}


def oms_delete_transfer(r, code):
    t = transfer(code)
    if not t:
        return 404, {'message': 'Transfer %s not found' % code}
    if t.get('status') not in ('PENDING', 'APPROVED'):
        return 409, {'message': 'Transfer %s is %s and can no longer be deleted' % (code, t.get('status'))}
    S['transfers'].remove(t)
    return 200, {'deleted': code}


def src(t):      # an Inbound request names the requesting store first: its goods leave the other one
    return t.get('toLocationCode' if t.get('requesttype') == 'Inbound' else 'fromLocationCode', '')


def dst(t):
    return t.get('fromLocationCode' if t.get('requesttype') == 'Inbound' else 'toLocationCode', '')


def release(t, item, q, user, comment=''):
    ln = line_of(t, item)
    if ln is not None and q:
        ln['releasedQuantity'] = int(num(ln.get('releasedQuantity'))) + q
        move(src(t), item, -q, 'Transfer', t.get('transferId') or t['recId'], issue='Deducted')
    t.update(status='RELEASED', releaseDate=nows(), lastUpdatedDate=nows(), releasinguser=user or t.get('releasinguser'),
             releaseComment=comment or t.get('releaseComment', ''))


def accept(t, item, q, user, comment=''):
    ln = line_of(t, item)
    if ln is not None and q:
        ln['acceptedQty'] = int(num(ln.get('acceptedQty'))) + q
        move(dst(t), item, q, 'Transfer', t.get('transferId') or t['recId'], receipt='Received')
    done = all(num(x.get('acceptedQty')) >= num(x.get('releasedQuantity')) for x in t.get('transferOrderLines', []))
    t.update(status='COMPLETED' if done else 'ACCEPTED', dateaccept=nows(), lastUpdatedDate=nows(),
             acceptinguser=user or t.get('acceptinguser'), acceptComment=comment or t.get('acceptComment', ''))


def oms_release_or_accept(r, what):
    res = []
    for b in r.json() or []:
        t = transfer(b.get('recId'))
        if not t:
            return 404, {'message': 'Transfer %s not found' % b.get('recId')}
        t['isRecall'] = b.get('isRecall', t.get('isRecall', False))
        for ln in b.get('transferOrderLines', []):      # the program does not say who releases or accepts
            (release if what == 'release' else accept)(t, ln.get('itemId'), int(num(ln.get('currentQuantity'))), None)
            if ln.get('Serials') and line_of(t, ln.get('itemId')) is not None:
                line_of(t, ln.get('itemId'))['Serials'] = ln['Serials']
        key = 'releasedQuantity' if what == 'release' else 'acceptedQty'
        res.append({'transferId': t.get('transferId', ''), 'status': t['status'],
                    'transferOrderLines': [{'itemId': ln.get('itemId'), key: int(num(ln.get(key)))}
                                           for ln in t.get('transferOrderLines', [])]})
    return 200, res


# the back office shows transfer orders as "requests" in PascalCase
HEAD = [('recId', 'Code'), ('requestReason', 'Reason'), ('status', 'Status'), ('fromLocationCode', 'StoreCode'),
        ('requesttype', 'RequestType'), ('requestUser', 'OriginatingUser'), ('toLocationCode', 'DestinationStore'),
        ('docEntry', 'DocEntry'), ('dateaccept', 'DateAccepted'), ('lastUpdatedDate', 'LastUpdatedDate'),
        ('approvalDate', 'ApprovalDate'), ('releaseDate', 'ReleaseDate'), ('requestDate', 'RequestDate'),
        ('returnDate', 'ReturnDate'), ('releasinguser', 'ReleasingUser'), ('acceptinguser', 'AcceptingUser'),
        ('approvalComment', 'ApprovalComment'), ('releaseComment', 'ReleaseComment'), ('acceptComment', 'AcceptComment'),
        ('returningUser', 'ReturningUser'), ('returningComment', 'ReturningComment')]
LINE = [('code', 'Code'), ('itemId', 'ItemCode'), ('itemName', 'ItemName'), ('quantityTransfer', 'Quantity'),
        ('releasedQuantity', 'ReleasedQty'), ('toStoreInitQty', 'DestinationStoreQty'), ('approvedQty', 'ApprovedQty'),
        ('acceptedQty', 'AcceptedQty'), ('returnedQty', 'ReturnedQty')]
REQ_DATES = ('DateAccepted', 'LastUpdatedDate', 'ApprovalDate', 'ReleaseDate', 'RequestDate', 'ReturnDate')


def as_request(t, bins=False):
    r = {p: t[c] for c, p in HEAD if t.get(c) is not None}
    r.update({k: r.get(k) or NO_DATE for k in REQ_DATES})
    r['ApprovingUser'] = ', '.join(t.get('approvinguser') or [])
    r['RequestItems'] = []
    for ln in t.get('transferOrderLines', []):
        i = {p: ln[c] for c, p in LINE if ln.get(c) is not None}
        i['OriginatingStore'] = t.get('fromLocationCode', '')
        i['Serials'] = [{k[:1].upper() + k[1:]: v for k, v in x.items()} for x in ln.get('Serials') or []]
        if bins:
            b = (store(src(t)) or {}).get('bin') or {'BinLocation': src(t), 'BinAbsEntry': 0}
            i['ItemLocations'] = [dict(b, AvailableQty=qty(src(t), ln.get('itemId')), PickedQty=0)]
        r['RequestItems'].append(i)
    r['SapDocs'] = t.get('sapDocs', [])
    return out(r)


def be_requests_to_approve(r):
    ok = not D['approvers'] or low(r.q.get('approvinguser')) in map(low, D['approvers'])
    return 200, {'UserCanApprove': ok, 'Requests': [as_request(t) for t in S['transfers'] if t.get('status') == 'PENDING']}


def be_approve_requests(r):
    for b in r.json() or []:
        t = transfer(b.get('Code'))
        if not t:
            return 404, {'Message': 'Request %s not found' % b.get('Code')}
        if t.get('status') != 'PENDING':
            return 409, {'Message': 'Request %s is %s, not pending' % (t['recId'], t.get('status'))}
        st = b.get('Status', 'APPROVED')
        t.update(status=st, approvalDate=nows(), lastUpdatedDate=nows(), approvalComment=b.get('ApprovalComment', ''))
        key = 'approvinguser' if st == 'APPROVED' else 'rejectinguser'
        t[key] = (t.get(key) or []) + [b.get('ApprovingUser', '')]
        for i in b.get('RequestItems', []):
            ln = line_of(t, i.get('ItemCode'))
            if ln is not None and st == 'APPROVED':
                ln['approvedQty'] = int(num(i.get('ApprovedQty', ln.get('quantityTransfer'))))
    return 200, {'Message': 'Success'}


def be_git(r, old=False):
    limit = now() - timedelta(days=D.get('oldGitDays', 7))
    return 200, [as_request(t) for t in S['transfers'] if t.get('status') == 'RELEASED'
                 and (not old or (parse_dt(t.get('releaseDate')) or now()) < limit)]


def be_request_locations(r):
    t = transfer(r.q.get('requestcode'))
    return 200, as_request(t, bins=True) if t else None


def be_requests_regular(r):
    st = r.q.get('storecode')
    return 200, [as_request(t) for t in S['transfers'] if (not st or low(st) in (low(t.get('fromLocationCode')),
                                                                                 low(t.get('toLocationCode'))))
                 and has(r.q.get('searchstring'), t.get('recId'), t.get('transferId'))]


def be_request_step(r, step):
    b = r.payload() or []
    b = b[0] if isinstance(b, list) and b else b
    t = transfer(b.get('Code')) if isinstance(b, dict) else None
    if not t:
        return 200, {'Message': 'Failed', 'Responses': [{'Message': 'Request %s not found' % (b or {}).get('Code')}]}
    res = {'Message': 'Success', 'Responses': [{'Message': 'Success'}]}
    for i in b.get('RequestItems', []):
        item = i.get('ItemCode')
        if step == 'release':
            picked = sum(int(num(x.get('PickedQty'))) for x in i.get('ItemLocations') or [])
            release(t, item, picked or int(num(i.get('ReleasedQty'))), b.get('ReleasingUser'), b.get('ReleaseComment', ''))
            ln = line_of(t, item)
            if ln is not None and i.get('Serials'):
                ln['Serials'] = [{k[:1].lower() + k[1:]: v for k, v in x.items()} for x in i['Serials']]
        elif step == 'accept':
            accept(t, item, int(num(i.get('AcceptedQty'))), b.get('AcceptingUser'), b.get('AcceptComment', ''))
        elif step == 'return':
            ln = line_of(t, item)
            if ln is not None:
                ln['returnedQty'] = int(num(i.get('ReturnedQty')))
        elif step == 'inwards':
            ln = line_of(t, item)
            if ln is not None:
                move(src(t), item, int(num(ln.get('returnedQty'))), 'Transfer return',
                     t.get('transferId') or t['recId'], receipt='Received')
    if step == 'release':
        no = int(nxt('journal', '', 1))
        t['docEntry'] = no
        t.setdefault('sapDocs', []).append(dict(DocEntry=no, RequestStatus='RELEASED', CreatedDate=nows(),
                                                FromDescription=src(t), ToDescription=dst(t),
                                                StoreUser=b.get('ReleasingUser', '')))
        res['Responses'][0]['JournalNo'] = no
    elif step == 'return':
        t.update(status='RETURNED', returnDate=nows(), lastUpdatedDate=nows(),
                 returningUser=b.get('ReturningUser', ''), returningComment=b.get('ReturningComment', ''))
    elif step == 'inwards':
        t.update(status='COMPLETED', lastUpdatedDate=nows())
    return 200, res


# ---------------------------------------------------------------- D365 (ERP) and its sign-in

def token(r):
    b = r.form()
    if not b.get('client_id'):
        return 400, {'error': 'invalid_request', 'error_description': 'client_id missing'}
    tok = secrets.token_hex(24)
    TOKENS[tok] = (b['client_id'], time.time() + 3600)
    res = {'token_type': 'Bearer', 'access_token': tok, 'expires_in': 3600, 'ext_expires_in': 3600}
    if b.get('resource'):
        res.update(resource=b['resource'], expires_on=str(int(time.time()) + 3600), not_before=str(int(time.time())))
    return 200, res


def instance_discovery(r):
    tenant = (re.findall(r'https?://[^/]+/([^/]+)/', r.q.get('authorization_endpoint', '')) or ['common'])[0]
    return 200, {'tenant_discovery_endpoint': 'https://%s/%s/v2.0/.well-known/openid-configuration' % (r.host, tenant),
                 'api-version': '1.1',
                 'metadata': [{'preferred_network': r.host, 'preferred_cache': r.host, 'aliases': [r.host]}]}


def openid_config(r, tenant, v2):
    base = 'https://%s/%s/oauth2/%s' % (r.host, tenant, 'v2.0/' if v2 else '')
    return 200, {'issuer': 'https://%s/%s/%s' % (r.host, tenant, 'v2.0' if v2 else ''),
                 'token_endpoint': base + 'token', 'authorization_endpoint': base + 'authorize',
                 'device_authorization_endpoint': base + 'devicecode', 'jwks_uri': 'https://%s/%s/discovery/keys' % (r.host, tenant),
                 'token_endpoint_auth_methods_supported': ['client_secret_post', 'private_key_jwt', 'client_secret_basic'],
                 'response_types_supported': ['code', 'id_token', 'token'], 'scopes_supported': ['openid', 'profile', 'offline_access']}


def inv_row(loc, item, q):
    p = product(item) or {}
    return {'itemId': p.get('itemId', item), 'itemName': p.get('itemName', ''), 'quantity': q,
            'locationName': (store(loc) or {}).get('locationName', loc or ''), 'itemGroupId': p.get('itemGroupId', ''),
            'netWeight': p.get('netWeight', 0), 'itemPrices': out(sorted(p.get('prices', []), key=lambda x: x.get('fromDate', ''))),
            'price': price(p)}


def d365(r, op):
    auth = r.headers.get('Authorization', '')
    tok = TOKENS.get(auth[7:]) if auth.startswith('Bearer ') else None
    if not tok or tok[1] < time.time():
        return 401, {'error': 'invalid_token', 'message': 'A valid bearer token from the sign-in is needed'}
    b = r.json() or {}
    op = low(op)
    st = stock()
    if op == 'getinventory':
        since = parse_dt(b.get('fromDateTime'))
        return 200, {'inventoryResults': [inv_row(e[2], e[3], e[0]) for (loc, _), e in sorted(st.items())
                                          if loc == low(b.get('locationId')) and (not since or not e[1] or e[1] >= since)]}
    if op == 'inventorylookup':
        items = [low(x) for x in (b.get('item_Id') or '').split(',') if x.strip()]
        return 200, {'inventoryResults': [inv_row(e[2], e[3], e[0]) for (loc, it), e in sorted(st.items())
                                          if (not items or it in items) and (not b.get('locationId') or loc == low(b['locationId']))]}
    if op == 'getitems':
        codes = [x.strip() for x in str(b.get('itemIds') or '').split(',') if x.strip()]
        return 200, {'inventoryResults': [inv_row('', c, 0) for c in codes if product(c)]}
    if op == 'getlocation':
        return 200, {'locationResults': [{k: s[k] for k in ('locationId', 'locationName', 'locationAddress')}
                                         for s in D['stores'] if s.get('retail') or not b.get('isRetailLocation')]}
    if op == 'loadsalesresponsible':
        return 200, {'workerResults': D['staff']}
    if op == 'getinventorymovements':
        return 200, {'inventoryResults': out([m for m in D['movements'] + S['movements'] if low(m['itemId']) == low(b.get('itemId'))
                                              and (not b.get('locationId') or low(m['location']) == low(b['locationId']))
                                              and in_range(m['transDate'], b.get('fromDateTime', ''), b.get('toDateTime', ''))])}
    if op == 'loadbanks':
        return 200, {'bankResults': [{'bankName': x['bankName'], 'accountNum': x['accountNum']} for x in D['banks']
                                     if not x.get('storeId') or low(x['storeId']) == low(b.get('storeId'))]}
    if op == 'loadpaymentmode':
        return 200, {'paymentModeResults': D['paymentModes']}
    if op == 'loaddimensions':
        return 200, D['dimensions']
    if op == '':     # "send SMS": the program posts an empty body to the bare service URL
        S['sms'].append({'date': nows(), 'body': r.text()})
        return 200, {'message': 'Message Sent'}
    return 404, {'error': 'Unknown ERP operation %s' % op}


# ---------------------------------------------------------------- BE: products, approvals, cross docks, batches, suppliers

def be_items_by_code(r):
    p = product(r.q.get('itemcode', ''))
    return 200, [{'ItemCode': p['itemId'], 'ItemName': p['itemName']}] if p else []


def be_items(r):
    return 200, [{'ItemCode': p['itemId'], 'ItemName': p['itemName']} for p in D['products'] + S['products']]


def be_items_search(r):
    t = r.q.get('searchstring', '')
    return 200, [{'ItemCode': p['itemId'], 'ItemName': p['itemName'], 'ItemGroup': p.get('itemGroupId', ''),
                  'Manufacturer': p.get('manufacturer', ''), 'ItemUnit': p.get('unit', ''), 'IsActive': p.get('isActive', True)}
                 for p in D['products'] + S['products'] if has(t, p['itemId'], p['itemName'], p.get('itemGroupId'), p.get('manufacturer'))]


def be_create_items(r):
    res = []
    for b in r.json() or []:
        code = (b.get('ItemCode') or '').strip()
        if code and product(code):
            res.append({'TempCode': b.get('TempCode', ''), 'ItemCode': code, 'SyncError': 'Item %s already exists' % code})
            continue
        code = code or nxt('item', 'IT-', 6, product)
        S['products'].append({'itemId': code, 'itemName': b.get('ItemName', ''), 'itemGroupId': b.get('ItemGroup', ''),
                              'manufacturer': b.get('Manufacturer', ''), 'unit': b.get('ItemUnit', ''),
                              'isActive': b.get('IsActive', True), 'netWeight': 0, 'prices': []})
        res.append({'TempCode': b.get('TempCode', ''), 'ItemCode': code, 'SyncError': ''})
    return 200, res


def be_products_for_store(r):
    p, loc = product(r.q.get('itemcode', '')), r.q.get('storecode', '')
    if not p or not store(loc):
        return 200, []
    if (low(loc), low(p['itemId'])) not in stock():
        S['storeItems'].append([loc, p['itemId'], nows()])
    return 200, [{'ItemCode': p['itemId'], 'ItemName': p['itemName']}]


def be_sale_details(r):
    items = r.json() or []
    loc = items[0].get('WhsCode', '') if items else ''
    banks = [x for x in D['banks'] if not x.get('storeId') or low(x['storeId']) == low(loc)]
    s = store(loc) or {}
    res = []
    for i in items:
        p = product(i.get('ItemCode'))
        if p:
            res.append({'ItemCode': p['itemId'], 'Name': p['itemName'], 'Quantity': qty(i.get('WhsCode', loc), p['itemId']),
                        'SellingPrice': price(p), 'B2BPrice': p.get('b2bPrice', 0)})
    # A number, as the sync's answer is read, from a range of its own that no sale on record holds.
    return 200, {'HQInvoiceNo': r.q.get('storeinvoiceno') or nxt('hqInvoice', '9', 8, lambda c: any(
                     low(x.get('invoiceNumber')) == c for x in S['sales'])),
                 'StoreConfig': {'Location': s.get('locationId', loc), 'CostCentre': s.get('costCentre', ''),
                                 'StoreAccounts': [{'AccountName': x['bankName'], 'AccountNo': x['accountNum'],
                                                    'AccountType': x.get('accountType', 'Transfer'), 'IsDefault': n == 0}
                                                   for n, x in enumerate(banks)]},
                 'Items': res}


def upsert(lst, key, items):
    for b in items or []:
        old = next((x for x in lst if low(x.get(key)) == low(b.get(key))), None)
        if old is None:
            lst.append(b)
        else:
            old.update(b)


def be_templates(r):
    return 200, [out(dict(t, IsDisable=t.get('IsDisable', False), Status=t.get('Status', 'Active'))) for t in S['templates']]


def be_create_templates(r):
    upsert(S['templates'], 'Description', r.json())
    return 200, {'Message': 'Success'}


def be_create_action_maps(r):
    upsert(S['actionMaps'], 'RequestAction', r.json())
    return 200, {'Message': 'Success'}


def be_create_cross_docks(r):
    res = []
    for b in r.json() or []:
        bad = [i for i in b.get('CrossDockItems', []) if not product(i.get('ItemCode'))]
        if not bad:
            upsert(S['crossDocks'], 'Code', [b])
        res += [{'ItemCode': i.get('ItemCode', ''), 'SyncError': 'Unknown item' if i in bad else ''}
                for i in b.get('CrossDockItems', [])]
    return 200, res


def be_virtual_qty(r):
    st = stock()
    return 200, [{'ItemCode': b.get('ItemCode', ''), 'Quantity': sum(e[0] for (_, it), e in st.items() if it == low(b.get('ItemCode')))}
                 for b in r.json() or []]


def be_create_batches(r):
    for b in r.json() or []:
        old = next((x for x in S['batches'] if low(x.get('Code')) == low(b.get('Code'))), None)
        if old is None:     # a new batch starts from what the store lodged
            S['batches'].append(dict(b, PaymentHistories=[], InitialAmount=b.get('InitialAmount', b.get('AmountDeposited', 0))))
            continue
        old.update({k: v for k, v in b.items() if k != 'Sales'})
        if 'CurrentAmount' in b:
            old['PaymentHistories'].append({'Comment': b.get('Comment', ''), 'AuditUser': b.get('AuditUser', ''), 'Date': nows(),
                                            'CurrentAmount': b.get('CurrentAmount', 0), 'InitialAmount': b.get('InitialAmount', 0)})
    return 200, {'Message': 'Success'}


def be_payments(r):
    q = r.q
    return 200, [out(dict(b, Sales=b.get('Sales', []), PaymentHistories=b.get('PaymentHistories', [])))
                 for b in S['batches'] if (not q.get('storecode') or low(b.get('StoreCode')) == low(q['storecode']))
                 and has(q.get('searchstring'), b.get('Code'), b.get('TellerNo'), b.get('BatchUser'), b.get('Bank'))
                 and (q.get('searchstring') or in_range(b.get('DateCreated'), q.get('startdate', ''), q.get('enddate', '')))]


def vendors():
    """The data file's vendors with what the program sent laid over them, by VendorId."""
    return list({low(s.get('VendorId')): s for s in D['suppliers'] + S['suppliers']}.values())


def be_create_suppliers(r):
    res = []
    for b in r.json() or []:
        known = vendors()
        mine = next((s for s in known if b.get('VendorId') and low(s.get('VendorId')) == low(b.get('VendorId'))), None)
        if any(low(s.get('Email')) == low(b.get('Email')) and s is not mine for s in known):
            res.append({'Email': b.get('Email', ''), 'VendorId': '', 'SyncError': 'A vendor with this email already exists'})
            continue
        if mine is None:
            s = dict(b, VendorId=b.get('VendorId') or nxt('vendor', 'V-', 4, lambda c: any(x.get('VendorId') == c for x in known)))
            S['suppliers'].append(s)
        elif any(x is mine for x in S['suppliers']):
            s = mine
            s.update(b)
        else:               # an edit of a data-file vendor is kept in the state under the same VendorId
            s = dict(mine, **b)
            S['suppliers'].append(s)
        res.append({'Email': s.get('Email', ''), 'VendorId': s['VendorId'], 'SyncError': ''})
    return 200, res


def be_base_data(r):
    b = D['baseData']
    return 200, dict(b, Suppliers=[{'VendorId': s.get('VendorId', ''), 'VendorName': s.get('Name', '')} for s in vendors()],
                     Banks=[{'BankCode': x['bankName'], 'BankName': x['bankName']} for x in D['banks']],
                     PaymentTerms=[{'Code': x['code'], 'Description': x['description']} for x in D['paymentTerms']],
                     Warehouses=[{'Code': x['locationId'], 'Name': x['locationName']} for x in D['stores']] + b['Warehouses'],
                     ItemGroups=[{'Code': g, 'Description': g} for g in sorted({p.get('itemGroupId', '') for p in D['products']})],
                     Manufacturers=[{'Code': m, 'Name': m} for m in sorted({p.get('manufacturer', '') for p in D['products']})])


def be_suppliers(r):
    t = r.q.get('searchstring', '')
    return 200, [dict({k: v for k, v in s.items() if k != 'Name'}, VendorName=s.get('Name', ''))
                 for s in vendors()
                 if has(t, s.get('VendorId'), s.get('Name'), s.get('Email'), s.get('PhoneNumber'))]


# ---------------------------------------------------------------- BE: purchase orders and their approval stages

FLOW = {'create': ('CurrentStage', 'Status'), 'edit': ('CurrentEditStage', 'CurrentEditStatus'),
        'close': ('CurrentCloseStage', 'CurrentCloseStatus')}


def po(code):
    return next((p for p in S['pos'] if low(p.get('Code')) == low(code)), None)


def stages(desc, action):
    """The stages of the template that the action is mapped to, else of the template named."""
    desc = next((m.get('TemplateDescription') for m in S['actionMaps'] if low(m.get('RequestAction')) == low(action)), None) or desc
    t = next((t for t in S['templates'] if low(t.get('Description')) == low(desc) and not t.get('IsDisable')), {})
    return sorted([s for s in t.get('Stages', []) if not s.get('IsDisable')], key=lambda s: s.get('Order') or 0)


def stage_name(s):
    return s.get('Name') or s.get('Description') or s.get('Code') or ''


def start_flow(p, flow, desc, action):
    p.update(_flow=flow, _stage=0, _votes=[], _stages=stages(desc, action))
    if p['_stages']:
        p[FLOW[flow][0]], p[FLOW[flow][1]] = stage_name(p['_stages'][0]), 'Pending'
    else:
        finish_flow(p)


def finish_flow(p, approved=True):
    flow = p.pop('_flow')
    for k in ('_stage', '_votes', '_stages'):
        p.pop(k, None)
    stage, status = FLOW[flow]
    p[stage] = ''
    if flow == 'create':
        p[status] = 'PO Raised' if approved else 'Declined'
        if approved:
            p['DocNum'] = p['DocEntry'] = int(nxt('docnum', '', 1))
            p.update(SAPCode='PO%06d' % p['DocNum'], DateApproved=nows())
    elif flow == 'edit':
        p[status] = 'Approved' if approved else 'Declined'
        if approved:
            p['EditHistories'].append({k: copy.deepcopy(v) for k, v in p.items()
                                       if not k.startswith('_') and k not in ('histories', 'DeliveryNotes', 'EditHistories')})
            for ln in p['LineItems']:
                if ln.get('EditQty') not in (None, ''):
                    ln['OpenQty'] = max(0, int(num(ln.get('OpenQty'))) + int(num(ln['EditQty'])) - int(num(ln.get('Qty'))))
                    ln['Qty'] = ln['EditQty']
                if ln.get('EditPrice') not in (None, '') and num(ln['EditPrice']):
                    ln['UnitPrice'] = ln['EditPrice']
            p['DocTotal'] = sum(num(ln.get('Qty')) * num(ln.get('UnitPrice')) for ln in p['LineItems'] if not ln.get('Deleted'))
    else:
        p[status] = 'Approved' if approved else 'Declined'
        if approved:
            p['Status'] = 'PO Closed'


def po_vote(p, user, comment, approved, b):
    if '_flow' not in p:
        return 'Purchase order %s has nothing waiting for approval' % p.get('Code')
    st = p['_stages'][p['_stage']]
    users = [u for u in st.get('StageUsers', []) if not u.get('IsDisable')]
    if users and low(user) not in [low(u.get('Email')) for u in users] + [low(u.get('Name')) for u in users]:
        return '%s is not an approver at stage %s' % (user, stage_name(st))
    if p['_flow'] == 'create':          # an approver may change a PO that is not yet raised: its header and lines
        po_apply(p, b)
    else:                               # and the quantities and prices of an edit
        for i in b.get('LineItems', []):
            ln = next((x for x in p['LineItems'] if low(x.get('Code')) == low(i.get('Code')) and i.get('Code')), None)
            if ln is not None:
                ln.update({k: i[k] for k in ('EditQty', 'EditPrice') if i.get(k) not in (None, '')})
    p['histories'].append({'Stage': stage_name(st), 'Code': p['Code'], 'ApprovingUser': user, 'Remark': comment,
                           'ActionTaken': 'Approved' if approved else 'Declined', 'DateCreated': nows()})
    p['_votes'].append([user, approved])
    yes = sum(1 for _, a in p['_votes'] if a)
    if not approved and len(p['_votes']) - yes >= int(st.get('MinimumReject') or 1):
        finish_flow(p, False)
    elif approved and yes >= int(st.get('MinimumApprove') or 1):
        p['_stage'] += 1
        p['_votes'] = []
        if p['_stage'] >= len(p['_stages']):
            finish_flow(p)
        else:
            p[FLOW[p['_flow']][0]] = stage_name(p['_stages'][p['_stage']])
    return None


PO_HEAD = ('VendorId', 'VendorName', 'DeliveryDate', 'Currency', 'Comment', 'PaymentTerm', 'OrderNo', 'PurchaseType')
PO_LINE = ('ItemCode', 'ItemName', 'Qty', 'UnitPrice', 'CostCentre', 'StoreCode', 'TaxCode', 'Currency', 'Deleted')


def po_apply(p, b):
    p.update({k: b[k] for k in PO_HEAD if k in b})
    for i in b.get('LineItems', []):
        ln = next((x for x in p['LineItems'] if i.get('Code') and low(x.get('Code')) == low(i.get('Code'))), None)
        if ln is None:
            if not i.get('Deleted'):
                p['LineItems'].append({k: i[k] for k in PO_LINE + ('Code',) if k in i})
            continue
        ln.update({k: i[k] for k in PO_LINE if k in i})
        ln['OpenQty'] = ln.get('Qty', 0)
    po_lines(p['LineItems'])
    service = p.get('PurchaseType') == 'Service'
    p['DocTotal'] = sum(num(ln.get('UnitPrice')) * (1 if service or not num(ln.get('Qty')) else num(ln.get('Qty')))
                        for ln in p['LineItems'] if not ln.get('Deleted'))


def po_lines(lines):
    for n, ln in enumerate(lines):
        if ln.get('LineNumber') in (None, -1, '-1'):
            ln['LineNumber'] = n
        ln.setdefault('OpenQty', ln.get('Qty', 0))
        if not num(ln.get('OpenQty')):
            ln['OpenQty'] = ln.get('Qty', 0)
    return lines


def be_create_pos(r):
    parts = r.parts()
    res = []
    for b in (lambda x: x if isinstance(x, list) else [x])(r.payload() or []):
        action = b.get('Action') or ''
        p = po(b.get('Code'))
        if not action:
            if p:
                res.append({'POCode': p['Code'], 'ErrMessage': None})
                continue
            p = dict(b, Code=b.get('Code') or nxt('po', 'PR-'), Status='Pending', CurrentStage='', CurrentEditStage='',
                     CurrentCloseStage='', CurrentEditStatus='', CurrentCloseStatus='', SyncError='', CanEdit=True,
                     DateApproved=NO_DATE, histories=[], DeliveryNotes=[], EditHistories=[], DocDate=b.get('DocDate') or nows())
            po_lines(p.setdefault('LineItems', []))
            if 'attachment' in parts and parts['attachment'][1]:
                name = '%s-%s' % (p['Code'], re.sub(r'[^\w.-]', '_', parts['attachment'][0] or 'attachment'))
                os.makedirs(os.path.join(DIR, 'attachments'), exist_ok=True)
                with open(os.path.join(DIR, 'attachments', name), 'wb') as f:
                    f.write(parts['attachment'][1])
                p['Attachment'] = '%s/_standin/attachments/%s' % (r.base, urllib.parse.quote(name))
            S['pos'].append(p)
            start_flow(p, 'create', b.get('ApprovalTemplateDescription'), 'CreatePO')
        elif not p:
            res.append({'POCode': b.get('Code', ''), 'ErrMessage': 'Purchase order %s not found' % b.get('Code')})
            continue
        elif p.get('Status') != 'PO Raised' or '_flow' in p:
            res.append({'POCode': p['Code'], 'ErrMessage': 'Purchase order %s is %s' % (p['Code'], p.get('_flow') and 'awaiting approval' or p.get('Status'))})
            continue
        elif action == 'ClosePO':
            p['CloseComment'] = b.get('CloseComment', '')
            start_flow(p, 'close', None, 'ClosePO')
        else:
            for i in b.get('LineItems', []):
                ln = next((x for x in p['LineItems'] if low(x.get('Code')) == low(i.get('Code'))), None)
                if ln is not None:
                    ln.update(EditQty=i.get('EditQty', i.get('editQty')), EditPrice=i.get('EditPrice', i.get('editPrice')))
            p.update(EditComment=b.get('EditComment', ''), EditTemplateDescription=b.get('EditTemplateDescription', ''))
            start_flow(p, 'edit', b.get('EditTemplateDescription'), action)
        res.append({'POCode': p['Code'], 'ErrMessage': None})
    return 200, res


def be_po_decide(r, cancel=False):
    b = r.payload() or {}
    res = []
    for x in b.get('Requests', []):
        p = po(x.get('Code'))
        if not p:
            res.append({'POCode': x.get('Code', ''), 'ErrMessage': 'Purchase order %s not found' % x.get('Code')})
            continue
        err = None
        if cancel:
            if b.get('Approved'):
                p['Status'] = 'PO Cancelled'
                p['histories'].append({'Stage': 'Cancel', 'Code': p['Code'], 'ApprovingUser': b.get('ApprovingUser', ''),
                                       'Remark': b.get('ApprovalComment', ''), 'ActionTaken': 'Cancelled', 'DateCreated': nows()})
        else:
            err = po_vote(p, b.get('ApprovingUser', ''), b.get('ApprovalComment', ''), bool(b.get('Approved')), x)
        res.append({'POCode': p['Code'], 'ErrMessage': err})
    return 200, res


def be_grpo(r):
    b = r.payload() or {}
    p = po(b.get('Code'))
    if not p or p.get('Status') != 'PO Raised':
        return 200, 'Error: purchase order %s is not open for receipt' % b.get('Code')
    lines = []
    for i in b.get('LineItems', []):
        ln = next((x for x in p['LineItems'] if low(x.get('Code')) == low(i.get('Code')) and i.get('Code')), None) or \
            next((x for x in p['LineItems'] if low(x.get('ItemCode')) == low(i.get('ItemCode'))), None)
        q = int(num(i.get('Qty')))
        if ln is None or q > int(num(ln.get('OpenQty'))):
            return 200, 'Error: %s is not open on purchase order %s for %s' % (i.get('ItemCode'), p['Code'], q)
        if q:
            lines.append((ln, q, i))
    code = nxt('grpo', 'DN-')
    for ln, q, i in lines:
        ln['OpenQty'] = int(num(ln['OpenQty'])) - q
        move(ln.get('StoreCode') or i.get('StoreCode', ''), ln.get('ItemCode', ''), q, 'Purchase', code, receipt='Purchased')
    p['DeliveryNotes'].append({'Code': code, 'ParentCode': p['Code'], 'SAPCode': code, 'DocEntry': int(code[3:]),
                               'DocNum': int(code[3:]), 'BaseDocumentNum': p.get('DocNum', 0), 'VendorId': p.get('VendorId', ''),
                               'VendorName': p.get('VendorName', ''), 'DocDate': nows(), 'DeliveryDate': nows(),
                               'Status': 'Received', 'Comment': b.get('Comment', ''), 'PurchasingOfficer': b.get('PurchasingOfficer', ''),
                               'OrderNo': p.get('OrderNo', ''), 'DocTotal': sum(q * num(ln.get('UnitPrice')) for ln, q, _ in lines),
                               'LineItems': [dict(i, Qty=q) for _, q, i in lines]})
    if all(int(num(ln.get('OpenQty'))) <= 0 for ln in p['LineItems'] if not ln.get('Deleted')):
        p['Status'] = 'PO Closed'
    return 200, 'Goods receipt %s posted for purchase order %s' % (code, p['Code'])


def po_match(p, q):
    return has(q.get('searchstring'), p.get('Code'), p.get('VendorName'), p.get('VendorId'), p.get('PurchasingOfficer'),
               p.get('ApprovalTemplateDescription'), p.get('SAPCode'), p.get('OrderNo'))


def be_pos(r):
    q = r.q
    return 200, [out(p) for p in S['pos'] if po_match(p, q) and in_range(p.get('DocDate'), q.get('startdate', ''), q.get('enddate', ''))]


def be_pos_for_delivery(r):
    q = r.q
    return 200, [out(p) for p in S['pos'] if p.get('Status') == 'PO Raised' and po_match(p, q)
                 and any(num(ln.get('OpenQty')) > 0 for ln in p['LineItems'])
                 and (q.get('searchstring') or in_range(p.get('DocDate'), q.get('startdate', ''), q.get('enddate', '')))]


def be_pos_overdue(r):
    day = parse_dt(r.q.get('startdate', '')) or now()
    return 200, [out(p) for p in S['pos'] if p.get('Status') == 'PO Raised' and po_match(p, r.q)
                 and (parse_dt(p.get('DeliveryDate')) or day) < day and any(num(ln.get('OpenQty')) > 0 for ln in p['LineItems'])]


def be_my_pending(r):
    me = low(r.q.get('email'))
    res = []
    for p in S['pos']:
        if '_flow' in p:
            users = [u for u in p['_stages'][p['_stage']].get('StageUsers', []) if not u.get('IsDisable')]
            if (not users or me in [low(u.get('Email')) for u in users] + [low(u.get('Name')) for u in users]) \
                    and me not in [low(u) for u, _ in p['_votes']]:
                res.append(out(dict(p, LineItems=[dict(ln, **line_facts(p, ln)) for ln in p['LineItems']])))
    return 200, res


def line_facts(p, ln):
    """What an approver weighs for a line: the item's last raised purchase before this one, the store's
    stock, and the quantity the store sold over the last 30 days."""
    item, loc, res = low(ln.get('ItemCode')), ln.get('StoreCode', ''), {}
    last = max(((parse_dt(o.get('DateApproved')) or datetime.min, o, x) for o in S['pos'] if o is not p and o.get('SAPCode')
                for x in o['LineItems'] if low(x.get('ItemCode')) == item and not x.get('Deleted')), default=None, key=lambda t: t[0])
    if last:
        res.update(LastPurchasePrice=num(last[2].get('UnitPrice')), LastPurchaseDate=last[1].get('DateApproved', ''),
                   LastPurchaseCurrency=last[2].get('Currency') or last[1].get('Currency', ''))
    since = now() - timedelta(days=30)
    sold = -sum(m['quantity'] for m in S['movements'] if m['transType'] in ('Sales', 'Sales return') and low(m['itemId']) == item
                and low(m['location']) == low(loc) and (parse_dt(m['transDate']) or datetime.min) >= since)
    return dict(res, CurrentQty=qty(loc, item), SoldOutMonth=sold)


# ---------------------------------------------------------------- routing

ROUTES = [
    # OMS
    ('POST', r'salesorder/createSalesorder', oms_post_sales),
    ('POST', r'salesorder/updateSalesorderDetails', lambda r: oms_post_sales(r, True)),
    ('GET', r'salesorder/getSalesorder', oms_get_sale),
    ('GET', r'salesorder/getDateChange/([^/]*)/([^/]*)/([^/]*)', oms_sales_between),
    ('GET', r'salesorder/sendEmail/([^/]*)/([^/]*)', oms_sale_mail),
    ('POST', r'salesorder/returnSalesorder', oms_return),
    ('GET', r'customer/searchCustomerAcrossSources/(.*)', oms_customers),
    ('GET', r'promoVoucher/validateVoucher/(.*)', oms_validate_voucher),
    ('PUT', r'promoVoucher/markVoucherUsed', oms_mark_voucher),
    ('POST', r'promoVoucher/createPromoVoucher', oms_create_vouchers),
    ('GET', r'promoVoucher/getPromoVouchers', lambda r: (200, out(S['vouchers']))),
    ('GET', r'utility/getPaymentTerms', lambda r: (200, D['paymentTerms'])),
    ('POST', r'transferorder/createTransferOrder', oms_create_transfer),
    ('GET', r'transferorder/getDateChange/([^/]*)/([^/]*)/([^/]*)(/true)?', oms_transfers_changed),
    ('GET', r'transferorder/getTransferorder', oms_get_transfer),
    ('GET', r'transferorder/getTransfersInAPeriod/([^/]*)/([^/]*)/([^/]*)', oms_transfers_between),
    ('GET', r'transferorder/sendEmail/(.*)', oms_transfer_mail),
    ('DELETE', r'transferorder/deleteTransferorder/(.*)', oms_delete_transfer),
    ('POST', r'transferorder/releaseTransferorder', lambda r: oms_release_or_accept(r, 'release')),
    ('POST', r'transferorder/acceptTransferorder', lambda r: oms_release_or_accept(r, 'accept')),
    # D365 and the sign-in
    ('POST', r'/api/services/[^/]+/[^/]+/?([^/]*)', d365),
    ('POST', r'/oauth2(?:/v2\.0)?/token', token),
    ('GET', r'/common/discovery/instance', instance_discovery),
    ('GET', r'/([^/]+)/(v2\.0/)?\.well-known/openid-configuration', openid_config),
    # BE
    ('GET', r'RProduct/GetSAPItemsByItemCode', be_items_by_code),
    ('GET', r'RProduct/GetSAPItems', be_items),
    ('GET', r'RProduct/GetSAPItemsBySearch', be_items_search),
    ('POST', r'RProduct/CreateItems', be_create_items),
    ('GET', r'RProduct/GetOrCreateProductsForStore', be_products_for_store),
    ('POST', r'RProduct/GetSaleDetails', be_sale_details),
    ('GET', r'RApprovalTemplate/GetApprovalTemplates', be_templates),
    ('POST', r'RApprovalTemplate/CreateApprovalTemplate', be_create_templates),
    ('GET', r'RApprovalTemplate/GetActionMaps', lambda r: (200, S['actionMaps'])),
    ('POST', r'RApprovalTemplate/CreateActionMap', be_create_action_maps),
    ('POST', r'RCrossDock/CreateCrossDockItems', be_create_cross_docks),
    ('POST', r'RCrossDock/GetVirtualQuantityForItems', be_virtual_qty),
    ('POST', r'RBatchPayment/CreateBatchPayment', be_create_batches),
    ('GET', r'RBatchPayment/GetPayments', be_payments),
    ('GET', r'RRequest/GetApprovingUsers', lambda r: (200, D['approvalUsers'])),
    ('GET', r'RRequest/GetRequestsToApprove', be_requests_to_approve),
    ('POST', r'RRequest/ApproveRequests', be_approve_requests),
    ('GET', r'RRequest/GetGITReport', be_git),
    ('GET', r'RRequest/GetOldGITReport', lambda r: be_git(r, True)),
    ('GET', r'RRequest/GetRequstItemsLocations', be_request_locations),
    ('GET', r'RRequest/GetRequestsRegular', be_requests_regular),
    ('POST', r'RRequest/AcceptRequestItems', lambda r: be_request_step(r, 'accept')),
    ('POST', r'RRequest/ReleaseRequestItems', lambda r: be_request_step(r, 'release')),
    ('POST', r'RRequest/AcceptRequestItemsInwards', lambda r: be_request_step(r, 'inwards')),
    ('POST', r'RRequest/ReturnRequestItems', lambda r: be_request_step(r, 'return')),
    ('GET', r'RPurchaseOrder/GetRequestsForDeliveryNote', be_pos_for_delivery),
    ('GET', r'RPurchaseOrder/GetPurchaseRequestsOverdue', be_pos_overdue),
    ('POST', r'RPurchaseOrder/CancelPOs', lambda r: be_po_decide(r, True)),
    ('GET', r'RPurchaseOrder/GetPurchaseRequests', be_pos),
    ('GET', r'RPurchaseOrder/GetMyPendingRequests', be_my_pending),
    ('POST', r'RPurchaseOrder/CreatePurchaseRequests', be_create_pos),
    ('POST', r'RPurchaseOrder/CreateGRPOFromPO', be_grpo),
    ('POST', r'RPurchaseOrder/ApproveRequests', be_po_decide),
    ('POST', r'RSupplier/CreateSuppliers', be_create_suppliers),
    ('GET', r'RSupplier/GetSuppliers', be_suppliers),
    ('GET', r'RMIsc/GetBaseData', be_base_data),
    # the stand-in's own pages: approval links in the mails it writes, PO attachments
    ('GET', r'/_standin/sale/(approve|decline)', standin_sale_decision),
]
ROUTES = [(m, re.compile(r'(?:^|/)' + rx.lstrip('/') + r'/?$', re.I), fn) for m, rx, fn in ROUTES]


class Handler(BaseHTTPRequestHandler):
    protocol_version = 'HTTP/1.1'
    server_version = 'SantaStandIn/1'
    timeout = 600
    tls_host = None

    def log_message(self, fmt, *a):
        pass

    def do_CONNECT(self):
        host, _, port = self.path.rpartition(':')
        host = host.strip('[]').lower()
        if not re.fullmatch(r'[a-z0-9.:-]+', host or '-'):
            self.send_error(400)
            return
        self.send_response(200, 'Connection established')
        self.end_headers()
        self.wfile.flush()
        try:
            ss = tls_context(host).wrap_socket(self.connection, server_side=True)
        except (ssl.SSLError, OSError) as e:
            log('TLS to', host, 'failed:', e)
            self.close_connection = True
            return
        self.connection, self.tls_host, self.close_connection = ss, host, False
        self.rfile, self.wfile = ss.makefile('rb'), ss.makefile('wb')
        log('CONNECT', self.path)

    def finish(self):
        super().finish()
        if self.tls_host:
            self.connection.close()

    def do_GET(self):
        self.dispatch('GET')

    def do_HEAD(self):
        self.dispatch('HEAD')

    def do_POST(self):
        self.dispatch('POST')

    def do_PUT(self):
        self.dispatch('PUT')

    def do_DELETE(self):
        self.dispatch('DELETE')

    def body(self):
        if 'chunked' in (self.headers.get('Transfer-Encoding') or '').lower():
            data = b''
            while True:
                n = int(self.rfile.readline().split(b';')[0].strip() or b'0', 16)
                if not n:
                    while self.rfile.readline().strip():
                        pass
                    return data
                data += self.rfile.read(n)
                self.rfile.readline()
        n = int(self.headers.get('Content-Length') or 0)
        return self.rfile.read(n) if n else b''

    def dispatch(self, method):
        raw = self.path
        if re.match(r'^https?://', raw, re.I):      # absolute form: we are the proxy
            u = urllib.parse.urlsplit(raw)
            host, scheme, target = u.netloc, u.scheme, u.path + ('?' + u.query if u.query else '')
        else:
            host, scheme, target = self.headers.get('Host', ''), 'https' if self.tls_host else 'http', raw
            host = self.tls_host if self.tls_host and not host else host
        path, _, query = target.partition('?')
        path = urllib.parse.unquote(path)
        r = Req(method, host.split(':')[0] if not host.startswith('[') else host, '%s://%s' % (scheme, host), path,
                query, self.headers, self.body())
        try:
            status, res, ctype, extra = self.route(r)
        except Exception as e:      # a malformed call gets an error the program can show
            log('error', repr(e))
            status, res, ctype, extra = 400, json.dumps({'message': 'Bad request: %s' % e}).encode(), 'application/json', {}
        log(method, scheme + '://' + host + target, '->', status)
        self.send_response(status)
        self.send_header('Content-Type', ctype)
        self.send_header('Content-Length', str(len(res)))
        for k, v in extra.items():
            self.send_header(k, v)
        self.end_headers()
        if method != 'HEAD':
            self.wfile.write(res)

    def route(self, r):
        seg = r.path.rstrip('/').rsplit('/', 1)[-1]
        if r.method in ('GET', 'HEAD') and seg:
            for folder, prefix in (('update', ''), ('attachments', '/_standin/attachments/')):
                f = os.path.join(DIR, folder, seg)
                if (not prefix or r.path.lower().startswith(prefix)) and os.path.isfile(f):
                    return self.file(f)
            if seg.lower().endswith('.jar'):
                return 404, b'Not found', 'text/plain', {}
        if r.path in ('', '/'):         # the connectivity check
            return 200, b'<html><body>OK</body></html>', 'text/html', {}
        for m, rx, fn in ROUTES:
            mt = rx.search(r.path)
            if mt and (m == r.method or (m == 'GET' and r.method == 'HEAD')):
                with LOCK:
                    status, res = fn(r, *[g or '' for g in mt.groups()])
                    save()
                if isinstance(res, str):
                    return status, res.encode('utf-8'), 'text/plain; charset=utf-8', {}
                return status, json.dumps(res).encode(), 'application/json; charset=utf-8', {}
        log('no handler for', r.method, r.path)
        return 404, json.dumps({'message': 'No such endpoint: %s %s' % (r.method, r.path)}).encode(), 'application/json', {}

    def file(self, f):
        mtime = int(os.path.getmtime(f))
        since = email.utils.parsedate_to_datetime(self.headers['If-Modified-Since']).timestamp() \
            if self.headers.get('If-Modified-Since') else None
        lm = {'Last-Modified': email.utils.formatdate(mtime, usegmt=True)}
        if since is not None and mtime <= since:
            return 304, b'', 'application/octet-stream', lm
        with open(f, 'rb') as fh:
            return 200, fh.read(), 'application/java-archive' if f.endswith('.jar') else 'application/octet-stream', lm


# ---------------------------------------------------------------- local CA and per-host certificates

def run(*cmd):
    subprocess.run(cmd, check=True, stdout=subprocess.DEVNULL, stderr=subprocess.PIPE)


def ensure_ca():
    ca_key, ca_pem, key = (os.path.join(DIR, n) for n in ('ca.key', 'ca.pem', 'host.key'))
    if not os.path.exists(ca_pem):
        run('openssl', 'req', '-x509', '-newkey', 'rsa:2048', '-nodes', '-sha256', '-days', '3650', '-keyout', ca_key,
            '-out', ca_pem, '-subj', '/O=Santa stand-in/CN=Santa stand-in local CA',
            '-addext', 'basicConstraints=critical,CA:TRUE', '-addext', 'keyUsage=critical,keyCertSign,cRLSign')
        for f in os.listdir(os.path.join(DIR, 'certs')):
            os.remove(os.path.join(DIR, 'certs', f))
    if not os.path.exists(key):
        run('openssl', 'genrsa', '-out', key, '2048')
    ts = os.path.join(DIR, 'truststore.p12')
    if not os.path.exists(ts):
        keytool = shutil.which('keytool') or os.path.join(os.environ.get('JAVA_HOME', ''), 'bin', 'keytool')
        run(keytool, '-importcert', '-noprompt', '-alias', 'santa-standin-ca', '-file', ca_pem, '-keystore', ts,
            '-storetype', 'PKCS12', '-storepass', 'changeit')
    return ca_pem, ts


def tls_context(host):
    with CERT_LOCK:
        if host in TLS:
            return TLS[host]
        crt = os.path.join(DIR, 'certs', host.replace(':', '_') + '.pem')
        if not os.path.exists(crt):
            ip = re.fullmatch(r'[\d.]+|[0-9a-f:]+', host) and (':' in host or host.count('.') == 3)
            with open(crt + '.ext', 'w') as f:
                f.write('basicConstraints=CA:FALSE\nkeyUsage=critical,digitalSignature,keyEncipherment\n'
                        'extendedKeyUsage=serverAuth\nsubjectAltName=%s:%s\n' % ('IP' if ip else 'DNS', host))
            run('openssl', 'req', '-new', '-key', os.path.join(DIR, 'host.key'), '-subj', '/CN=' + host, '-out', crt + '.csr')
            run('openssl', 'x509', '-req', '-in', crt + '.csr', '-CA', os.path.join(DIR, 'ca.pem'), '-CAkey',
                os.path.join(DIR, 'ca.key'), '-set_serial', str(secrets.randbits(63)), '-days', '825', '-sha256',
                '-extfile', crt + '.ext', '-out', crt + '.tmp')
            with open(crt, 'w') as f:
                f.write(open(crt + '.tmp').read() + open(os.path.join(DIR, 'ca.pem')).read())
            for x in ('.ext', '.csr', '.tmp'):
                os.remove(crt + x)
        ctx = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
        ctx.load_cert_chain(crt, os.path.join(DIR, 'host.key'))
        TLS[host] = ctx
        return ctx


# ---------------------------------------------------------------- SMTP receiver

class SMTPHandler(socketserver.StreamRequestHandler):
    timeout = 300

    def say(self, s):
        self.wfile.write((s + '\r\n').encode())

    def handle(self):
        self.say('220 santa-standin ESMTP ready')
        frm, rcpt = '', []
        while True:
            line = self.rfile.readline()
            if not line:
                return
            verb, _, arg = line.decode('utf-8', 'replace').rstrip('\r\n').partition(' ')
            verb = verb.upper()
            if verb == 'EHLO':
                self.say('250-santa-standin')
                self.say('250-AUTH PLAIN LOGIN')
                self.say('250 8BITMIME')
            elif verb == 'HELO':
                self.say('250 santa-standin')
            elif verb == 'AUTH':      # any credentials are accepted
                mech = arg.split()
                if mech and mech[0].upper() == 'LOGIN':
                    if len(mech) < 2:
                        self.say('334 ' + base64.b64encode(b'Username:').decode())
                        self.rfile.readline()
                    self.say('334 ' + base64.b64encode(b'Password:').decode())
                    self.rfile.readline()
                elif len(mech) < 2:
                    self.say('334 ')
                    self.rfile.readline()
                self.say('235 2.7.0 Authentication successful')
            elif verb == 'MAIL':
                frm, rcpt = arg.partition(':')[2].strip(), []
                self.say('250 2.1.0 Ok')
            elif verb == 'RCPT':
                rcpt.append(arg.partition(':')[2].strip())
                self.say('250 2.1.5 Ok')
            elif verb == 'DATA':
                if not rcpt:
                    self.say('503 5.5.1 RCPT first')
                    continue
                self.say('354 End data with <CR><LF>.<CR><LF>')
                data = []
                for ln in iter(self.rfile.readline, b''):
                    if ln.rstrip(b'\r\n') == b'.':
                        break
                    data.append(ln[1:] if ln.startswith(b'..') else ln)
                head = 'Return-Path: %s\r\n%s' % (frm, ''.join('Delivered-To: %s\r\n' % x for x in rcpt))
                p = write_mail(head.encode() + b''.join(data), 'smtp')
                self.say('250 2.0.0 Ok: queued as ' + os.path.basename(p))
                frm, rcpt = '', []
            elif verb == 'RSET':
                frm, rcpt = '', []
                self.say('250 2.0.0 Ok')
            elif verb == 'NOOP':
                self.say('250 2.0.0 Ok')
            elif verb == 'VRFY':
                self.say('252 2.0.0 Cannot verify, will accept')
            elif verb == 'QUIT':
                self.say('221 2.0.0 Bye')
                return
            else:
                self.say('502 5.5.2 Command not implemented')


class Server(socketserver.ThreadingTCPServer):
    daemon_threads = True
    allow_reuse_address = True


def main():
    global DIR, PORT
    ap = argparse.ArgumentParser(description=__doc__.split('\n\n')[0])
    ap.add_argument('--port', type=int, default=8099)
    ap.add_argument('--smtp-port', type=int, default=2525)
    ap.add_argument('--dir', default=os.path.join(os.getcwd(), 'standin-state'))
    a = ap.parse_args()
    DIR, PORT = os.path.abspath(a.dir), a.port
    for d in ('', 'certs', 'mail', 'update', 'attachments'):
        os.makedirs(os.path.join(DIR, d), exist_ok=True)
    load()
    ca, ts = ensure_ca()
    http = Server(('127.0.0.1', a.port), Handler)
    smtp = Server(('127.0.0.1', a.smtp_port), SMTPHandler)
    threading.Thread(target=smtp.serve_forever, daemon=True).start()
    print('Santa stand-in: http/proxy 127.0.0.1:%d, smtp 127.0.0.1:%d, state %s' % (a.port, a.smtp_port, DIR))
    print('  CA certificate: %s' % ca)
    print('  truststore:     %s (PKCS12, password changeit)' % ts)
    print('  mail:           %s' % os.path.join(DIR, 'mail'))
    print('  update feed:    %s' % os.path.join(DIR, 'update'))
    print('  JVM flags: -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=%d -Dhttps.proxyHost=127.0.0.1 -Dhttps.proxyPort=%d '
          '-Djavax.net.ssl.trustStore=%s -Djavax.net.ssl.trustStorePassword=changeit -Djavax.net.ssl.trustStoreType=PKCS12'
          % (a.port, a.port, ts), flush=True)
    try:
        http.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == '__main__':
    main()
