#!/usr/bin/env python3
"""fake-api.py: a STAND-IN FOR TESTING, not the real service. A small local account / sign-in service
for the app (ThisMac.Service.LOCAL_URL). Python standard library; everything it answers is read back
from its own SQLite file. Being a test service, it hands e-mail codes back as `devCode`.

  python3 stubs/fake-api.py [--port 8787] [--db FILE] [--releases DIR] [--admin EMAIL]...
                            [--max-page-items 500] [--max-page-bytes 1000000]

On 127.0.0.1: /api/v1/... (app, "phone"), /admin-api/v1/... (admin --admin, default admin@example.com),
pages /f/<code> (feedback), /h/<code>.txt (shared help). /tmdb/... is the service's TMDB relay,
answered from a few titles of its own (Inception, The Godfather, Breaking Bad) with their logos, cast and likes. Auth: `Authorization: Bearer <token>`
or the cookie `session` (`admin_session` on the admin side). Default --db stubs/.wrangler-state/fake-api.sqlite;
the path in use is written to stubs/.wrangler-state/fake-api.path for stubs/d1's wrangler stand-in. --releases DIR: each `...<build>.dmg` is a release; a `.json` of the
same name overrides fields of its record.
"""
import argparse, hashlib, json, os, re, secrets, sqlite3, sys, threading, time, traceback
from http.cookies import SimpleCookie
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

MIN, DAY = 60_000, 86_400_000
SCHEMA = """
CREATE TABLE IF NOT EXISTS accounts(id PRIMARY KEY, email UNIQUE, created_at, languages DEFAULT '[]',
  settings DEFAULT '{}', terms, disclaimer, founder_code, invite_code, invites_total DEFAULT 0, trial_ends_at, invited_by);
CREATE TABLE IF NOT EXISTS email_codes(email PRIMARY KEY, code, expires_at, tries DEFAULT 0);
CREATE TABLE IF NOT EXISTS tokens(token PRIMARY KEY, account_id, device_id, admin DEFAULT 0, created_at);
CREATE TABLE IF NOT EXISTS device_starts(device_code PRIMARY KEY, user_code UNIQUE, name, model, platform, os,
  app_version, created_at, expires_at, account_id, device_id, token, collected DEFAULT 0);
CREATE TABLE IF NOT EXISTS devices(id PRIMARY KEY, account_id, name, model, platform, os, app_version, created_at,
  last_seen_at, last_played_at);
CREATE TABLE IF NOT EXISTS profiles(id PRIMARY KEY, account_id, name, color, kids DEFAULT 0, position, created_at);
CREATE TABLE IF NOT EXISTS playlists(id PRIMARY KEY, account_id, name, kind, color, position, enabled DEFAULT 1,
  update_hours DEFAULT 24, config, source_fp DEFAULT '', provider DEFAULT '{}', sharing DEFAULT 0, session_token,
  session_device, session_at, created_at, updated_at);
CREATE TABLE IF NOT EXISTS items(seq INTEGER PRIMARY KEY AUTOINCREMENT, account_id, profile, kind, key, value,
  deleted, updated_at, device_id, UNIQUE(account_id, profile, kind, key));
CREATE TABLE IF NOT EXISTS feedback(code PRIMARY KEY, account_id, email, device_id, via, text, extra, log, created_at);
CREATE TABLE IF NOT EXISTS reports(id PRIMARY KEY, account_id, device_id, kind, summary, facts, log, created_at);
CREATE TABLE IF NOT EXISTS shares(code PRIMARY KEY, account_id, device_id, text, created_at);
CREATE TABLE IF NOT EXISTS help_codes(code PRIMARY KEY, account_id, device_id, created_at, expires_at, helper_id);
CREATE TABLE IF NOT EXISTS helpers(id PRIMARY KEY, home_id, helper_account_id, name, code, created_at, until DEFAULT 0);
CREATE TABLE IF NOT EXISTS invites(email PRIMARY KEY, by_email, days, created_at);
"""
ARGS = DB = None         # the options; one connection, used under LOCK
LOCK = threading.RLock()
BOOLS = {'kids', 'enabled', 'sharing', 'deleted'}
JSONS = {'config', 'provider', 'value', 'facts', 'extra', 'log', 'languages', 'settings'}
SECRET = ('account_id', 'session_token', 'session_device', 'session_at', 'log')


class Fail(Exception):
    def __init__(self, status, msg, **extra):
        super().__init__(msg)
        self.status, self.body = status, dict(error=msg, **extra)


def now(): return int(time.time() * 1000)
def new_id(p): return p + secrets.token_hex(5)
def q(sql, *a): return DB.execute(sql, a).fetchall()
def q1(sql, *a): return DB.execute(sql, a).fetchone()
def x(sql, *a): return DB.execute(sql, a)
def jl(s, d=None): return json.loads(s) if s not in (None, '') else d
def rand(n, abc='BCDFGHJKLMNPQRSTVWXZ23456789'): return ''.join(secrets.choice(abc) for _ in range(n))
def digits(n): return f'{secrets.randbelow(10 ** n):0{n}d}'
def cookie(name, tok): return ('Set-Cookie', f'{name}={tok}; Path=/; HttpOnly; SameSite=Lax' if tok else f'{name}=; Path=/; Max-Age=0')
def row(table, rid, col='id'): return q1(f'SELECT * FROM {table} WHERE {col}=?', rid)


def out(r, drop=SECRET):
    """A stored row as JSON: snake_case columns become camelCase, flags booleans, JSON text JSON."""
    cam = lambda k: re.sub(r'_(\w)', lambda m: m[1].upper(), k)
    return {cam(k): bool(v) if k in BOOLS else jl(v) if k in JSONS else v for k, v in dict(r).items() if k not in drop}


def own(table, rid, acc, col='account_id'):
    r = q1(f'SELECT * FROM {table} WHERE id=? AND {col}=?', rid, acc['id'])
    if not r: raise Fail(404, f'no such {table[:-1]}')
    return r


def me_json(a, dev=None):
    plan = 'founder' if a['founder_code'] else 'trial' if (a['trial_ends_at'] or 0) > now() else 'free'
    return {**out(a), 'plan': plan, **({'device': out(dev)} if dev else {})}


# ---- sign-in: e-mail codes, screens (devices) ------------------------------------------------------

def want_email(r):
    e = str(r.body.get('email') or '').strip().lower()
    if not re.fullmatch(r'[^@\s]+@[^@\s]+\.[^@\s]+', e): raise Fail(400, 'that is not an e-mail address')
    if r.admin and e not in ARGS.admin: raise Fail(403, 'not an admin address')
    return e


def account_for(email, invite=None):
    a = row('accounts', email, 'email')
    if a: return a
    aid, t, inv = new_id('a'), now(), row('invites', email, 'email')
    by = invite if invite and row('accounts', invite, 'invite_code') else None
    x('INSERT INTO accounts(id,email,created_at,trial_ends_at,invited_by) VALUES(?,?,?,?,?)',
      aid, email, t, t + inv['days'] * DAY if inv else None, by)
    x('INSERT INTO profiles VALUES(?,?,?,?,0,0,?)', new_id('p'), aid, email.split('@')[0], None, t)
    return row('accounts', aid)


def accept(acc, accepted):
    for k in ('terms', 'disclaimer'):
        if isinstance(accepted, dict) and k in accepted: x(f'UPDATE accounts SET {k}=? WHERE id=?', str(accepted[k]), acc['id'])


def token(aid, did=None, admin=0):
    tok = secrets.token_urlsafe(32)
    x('INSERT INTO tokens VALUES(?,?,?,?,?)', tok, aid, did, admin, now())
    return tok


def email_start(r):
    e, code = want_email(r), digits(6)
    x('INSERT OR REPLACE INTO email_codes VALUES(?,?,?,0)', ('admin:' if r.admin else '') + e, code, now() + 10 * MIN)
    return {'sent': True, 'email': e, 'devCode': code}


def email_verify(r):
    e = want_email(r)
    k, c = ('admin:' if r.admin else '') + e, row('email_codes', ('admin:' if r.admin else '') + e, 'email')
    if not c: raise Fail(400, 'no code was asked for this address')
    wrong = c['code'] != str(r.body.get('code') or '').strip()
    if c['expires_at'] < now() or (wrong and c['tries'] >= 4) or not wrong: x('DELETE FROM email_codes WHERE email=?', k)
    if c['expires_at'] < now(): return 410, {'error': 'the code has expired'}
    if wrong and c['tries'] >= 4: return 429, {'error': 'too many wrong codes; ask for a new one'}
    if wrong:
        x('UPDATE email_codes SET tries=tries+1 WHERE email=?', k)
        return 401, {'error': 'wrong code'}
    a = account_for(e, r.body.get('invite'))
    accept(a, r.body.get('accepted'))
    a = row('accounts', a['id'])
    if r.admin:
        tok = token(a['id'], None, 1)
        return 200, {'token': tok, 'me': me_json(a)}, [cookie('admin_session', tok)]
    if r.body.get('deviceCode'):  # a screen signs itself in: its start is approved and collected at once
        s = start_row(r.body['deviceCode'])
        if s['account_id']: raise Fail(409, 'that sign-in was already used')
        dev = approve_start(s, a)
        x('UPDATE device_starts SET collected=1 WHERE device_code=?', s['device_code'])
        return {'token': row('device_starts', s['device_code'], 'device_code')['token'], 'device': out(dev), 'me': me_json(a)}
    tok = token(a['id'])
    return 200, {'token': tok, 'me': me_json(a)}, [cookie('session', tok)]


def start_row(dc):
    s = row('device_starts', str(dc), 'device_code')
    if not s: raise Fail(404, 'no such device code')
    if s['expires_at'] < now() and not s['account_id']: raise Fail(410, 'the code has expired')
    return s


def device_start(r):
    b, t, dc, uc = r.body, now(), secrets.token_urlsafe(24), rand(4) + '-' + rand(4)
    x('INSERT INTO device_starts(device_code,user_code,name,model,platform,os,app_version,created_at,expires_at) '
      'VALUES(?,?,?,?,?,?,?,?,?)', dc, uc, b.get('name') or 'Screen', b.get('model'), b.get('platform'), b.get('os'),
      b.get('appVersion'), t, t + 10 * MIN)
    return {'deviceCode': dc, 'userCode': uc, 'interval': 2, 'expiresAt': t + 10 * MIN}


def approve_start(s, a):
    did, t = new_id('d'), now()
    x('INSERT INTO devices VALUES(?,?,?,?,?,?,?,?,?,NULL)', did, a['id'], s['name'], s['model'], s['platform'], s['os'],
      s['app_version'], t, t)
    x('UPDATE device_starts SET account_id=?, device_id=?, token=? WHERE device_code=?', a['id'], did, token(a['id'], did), s['device_code'])
    return row('devices', did)


def device_approve(r):
    uc = re.sub(r'[^A-Z0-9]', '', str(r.body.get('userCode') or '').upper())
    s = row('device_starts', uc[:4] + '-' + uc[4:], 'user_code')
    if not s: raise Fail(404, 'no such code')
    if s['account_id']: raise Fail(409, 'that code was already approved')
    if s['expires_at'] < now(): raise Fail(410, 'the code has expired')
    accept(r.acc, r.body.get('accepted'))
    return {'approved': True, 'device': out(approve_start(s, r.acc))}


def device_token(r):
    s = start_row(r.body.get('deviceCode'))
    if not s['account_id']: return 428, {'error': 'authorization_pending'}
    if s['collected']: raise Fail(410, 'that sign-in was already collected')
    dev = row('devices', s['device_id'])
    if not dev: raise Fail(410, 'that screen was signed out')
    x('UPDATE device_starts SET collected=1 WHERE device_code=?', s['device_code'])
    return {'token': s['token'], 'device': out(dev), 'me': me_json(row('accounts', s['account_id']))}


def sign_out(r):
    if r.dev: drop_device(r.dev['id'])
    else: x('DELETE FROM tokens WHERE token=?', r.tok)
    return 200, {'signedOut': True}, [] if r.dev else [cookie('session', '')]


def drop_device(did):
    x('DELETE FROM tokens WHERE device_id=?', did)
    x('DELETE FROM devices WHERE id=?', did)


def devices_get(r):
    return [{**out(d), 'current': bool(r.dev) and d['id'] == r.dev['id']}
            for d in q('SELECT * FROM devices WHERE account_id=? ORDER BY created_at', r.acc['id'])]


def device_patch(r, did):
    own('devices', did, r.acc)
    if 'name' in r.body: x('UPDATE devices SET name=? WHERE id=?', str(r.body['name']), did)
    return out(row('devices', did))


# ---- profiles, playlists, a playlist's shared portal session ---------------------------------------

def profiles_get(r): return [out(p) for p in q('SELECT * FROM profiles WHERE account_id=? ORDER BY position, created_at', r.acc['id'])]


def profile_post(r):
    b, pid = r.body, new_id('p')
    if not str(b.get('name') or '').strip(): raise Fail(400, 'a profile needs a name')
    pos = b.get('position', q1('SELECT COUNT(*) FROM profiles WHERE account_id=?', r.acc['id'])[0])
    x('INSERT INTO profiles VALUES(?,?,?,?,?,?,?)', pid, r.acc['id'], str(b['name']).strip(), b.get('color'), int(bool(b.get('kids'))), pos, now())
    return 201, out(row('profiles', pid))


def kind_of(c): return str(c.get('kind') or c.get('type') or '').lower() or None if isinstance(c, dict) else None


PLAYLIST = {'name': 'name', 'kind': 'kind', 'color': 'color', 'position': 'position', 'enabled': 'enabled',
            'updateHours': 'update_hours', 'sourceFp': 'source_fp', 'sharing': 'sharing'}


def playlist_set(r, pid, p):
    b, sets = r.body, {}
    for k, col in PLAYLIST.items():
        if k in b: sets[col] = int(b[k]) if isinstance(b[k], bool) else b[k]
    if 'config' in b:
        c = b['config']
        c = jl(c, c) if isinstance(c, str) and c.strip()[:1] in ('{', '[') else c
        sets['config'] = json.dumps(c)
        if 'kind' not in b: sets['kind'] = kind_of(c) or p['kind']
    if isinstance(b.get('provider'), dict): sets['provider'] = json.dumps({**jl(p['provider'], {}), **b['provider']})
    sets['updated_at'] = now()
    x(f'UPDATE playlists SET {", ".join(c + "=?" for c in sets)} WHERE id=?', *sets.values(), pid)
    return out(row('playlists', pid))


def playlists_get(r): return [out(p) for p in q('SELECT * FROM playlists WHERE account_id=? ORDER BY position, created_at', r.acc['id'])]


def playlist_post(r):
    if 'config' not in r.body: raise Fail(400, 'a playlist needs a config')
    pid, t, n = new_id('pl'), now(), q1('SELECT COUNT(*) FROM playlists WHERE account_id=?', r.acc['id'])[0]
    x('INSERT INTO playlists(id,account_id,name,position,created_at) VALUES(?,?,?,?,?)', pid, r.acc['id'], f'Playlist {n + 1}', n, t)
    return 201, playlist_set(r, pid, row('playlists', pid))


def playlist_patch(r, pid): return playlist_set(r, pid, own('playlists', pid, r.acc))


def playlist_delete(r, pid):
    own('playlists', pid, r.acc)
    x('DELETE FROM playlists WHERE id=?', pid)
    return {'deleted': pid}


def session_json(p):
    return {'playlistId': p['id'], 'sharing': bool(p['sharing']), 'token': p['session_token'] if p['sharing'] else None,
            'deviceId': p['session_device'], 'updatedAt': p['session_at']}


def session_get(r, pid): return session_json(own('playlists', pid, r.acc))


def session_put(r, pid):
    own('playlists', pid, r.acc)
    if not isinstance(r.body.get('token'), str): raise Fail(400, 'a session needs a token')
    x('UPDATE playlists SET session_token=?, session_device=?, session_at=?, sharing=? WHERE id=?', r.body['token'],
      r.dev['id'] if r.dev else None, now(), int(bool(r.body.get('sharing', True))), pid)
    return session_json(row('playlists', pid))


# ---- sync ------------------------------------------------------------------------------------------

ITEM = 'SELECT kind, key, profile, value, deleted, updated_at, seq FROM items'  # "kind" first: drives read /sync with a regex


def sync_post(r):
    items, aid, did, t = r.body.get('items', []), r.acc['id'], r.dev['id'] if r.dev else None, now()
    if r.size > ARGS.max_page_bytes or not isinstance(items, list) or len(items) > ARGS.max_page_items:
        return 413, {'error': 'page too big', 'maxItems': ARGS.max_page_items, 'maxBytes': ARGS.max_page_bytes}
    for n, it in enumerate(items):
        if not isinstance(it, dict) or not it.get('kind') or not it.get('key'): raise Fail(400, f'item {n} needs a kind and a key')
    for it in items:
        k = (aid, str(it.get('profile') or ''), str(it['kind']), str(it['key']))
        x('DELETE FROM items WHERE account_id=? AND profile=? AND kind=? AND key=?', *k)
        x('INSERT INTO items(account_id,profile,kind,key,value,deleted,updated_at,device_id) VALUES(?,?,?,?,?,?,?,?)', *k,
          None if it.get('deleted') else json.dumps(it.get('value')), int(bool(it.get('deleted'))), it.get('updatedAt') or t, did)
    lp = r.body.get('lastPlayedAt')
    if did and type(lp) is int: x('UPDATE devices SET last_played_at=MAX(COALESCE(last_played_at,0),?) WHERE id=?', lp, did)
    return {'saved': len(items), 'cursor': q1('SELECT COALESCE(MAX(seq),0) FROM items WHERE account_id=?', aid)[0],
            'lastPlayedAt': row('devices', did)['last_played_at'] if did else None}


def sync_get(r):
    try: since, limit = int(r.query.get('since', 0)), max(1, min(int(r.query.get('limit', 500)), 1000))
    except ValueError: raise Fail(400, 'since and limit are numbers')
    rows = q(f'{ITEM} WHERE account_id=? AND seq>? ORDER BY seq LIMIT ?', r.acc['id'], since, limit + 1)
    return {'items': [out(i) for i in rows[:limit]], 'cursor': rows[:limit][-1]['seq'] if rows else since, 'more': len(rows) > limit}


# ---- the account: export, delete, invites ------------------------------------------------------------

def account_export(r):
    def rows(table, col='account_id', order='created_at'):
        return [dict(i) for i in q(f'SELECT * FROM {table} WHERE {col}=? ORDER BY {order}', r.acc['id'])]
    return {'account': dict(r.acc), 'devices': rows('devices'), 'profiles': rows('profiles'), 'playlists': rows('playlists'),
            'items': rows('items', order='seq'), 'feedback': rows('feedback'), 'reports': rows('reports'),
            'shares': rows('shares'), 'helpers': rows('helpers', 'home_id')}


def account_delete(r):
    aid = r.acc['id']
    if str(r.body.get('confirm') or '').strip().lower() != r.acc['email']: raise Fail(400, 'confirm with the account e-mail')
    for t in ('tokens', 'device_starts', 'devices', 'profiles', 'playlists', 'items', 'feedback', 'reports', 'shares', 'help_codes'):
        x(f'DELETE FROM {t} WHERE account_id=?', aid)
    x('DELETE FROM helpers WHERE home_id=? OR helper_account_id=?', aid, aid)
    x('DELETE FROM accounts WHERE id=?', aid)
    return 200, {'deleted': r.acc['email']}, [cookie('session', '')]


def invites_get(r):
    a, total = r.acc, r.acc['invites_total'] or 0
    used = q1('SELECT COUNT(*) FROM accounts WHERE invited_by=?', a['invite_code'])[0] if a['invite_code'] else 0
    return {'code': a['invite_code'], 'total': total, 'used': used, 'left': max(total - used, 0),
            'founderCode': a['founder_code'], 'trialEndsAt': a['trial_ends_at']}


def admin_invite(r):
    e, days = str(r.body.get('email') or '').strip().lower(), int(r.body.get('days') or 30)
    if '@' not in e: raise Fail(400, 'that is not an e-mail address')
    x('INSERT OR REPLACE INTO invites VALUES(?,?,?,?)', e, r.acc['email'], days, now())
    x('UPDATE accounts SET trial_ends_at=MAX(COALESCE(trial_ends_at,0),?) WHERE email=?', now() + days * DAY, e)
    a = row('accounts', e, 'email')
    return 201, {'email': e, 'days': days, 'account': a is not None, 'trialEndsAt': a['trial_ends_at'] if a else None}


# ---- feedback, reports, shared help, family help ------------------------------------------------------

def admin_feedback(r):
    return {'items': [{**out(f, SECRET + ('device_id',)), 'url': f'{r.site}/f/{f["code"]}'} for f in q('SELECT * FROM feedback ORDER BY created_at DESC')]}


def feedback_post(r):
    b, code, log = r.body, rand(8), r.body.get('log') or []
    x('INSERT INTO feedback VALUES(?,?,?,?,?,?,?,?,?)', code, r.acc['id'], r.acc['email'], r.dev['id'] if r.dev else None,
      str(b.get('via') or ''), str(b.get('text') or ''), json.dumps(b.get('extra') or {}),
      json.dumps(log if isinstance(log, list) else str(log).splitlines()), now())
    return 201, {'code': code, 'url': f'{r.site}/f/{code}'}


def report_post(r):
    b, rid = r.body, new_id('r')
    if not b.get('kind') or not b.get('summary'): raise Fail(400, 'a report needs a kind and a summary')
    x('INSERT INTO reports VALUES(?,?,?,?,?,?,?,?)', rid, r.acc['id'], r.dev['id'] if r.dev else None, str(b['kind']),
      str(b['summary']), json.dumps(b.get('facts') or {}), json.dumps(b.get('log') or []), now())
    return 201, out(row('reports', rid))


def reports_get(r): return {'items': [out(p) for p in q('SELECT * FROM reports WHERE account_id=? ORDER BY created_at DESC', r.acc['id'])]}


def share_post(r):
    code, t = rand(10).lower(), now()
    x('INSERT INTO shares VALUES(?,?,?,?,?)', code, r.acc['id'], r.dev['id'] if r.dev else None, str(r.body.get('text') or ''), t)
    return 201, {'code': code, 'url': f'{r.site}/h/{code}.txt', 'createdAt': t}


def shares_get(r):
    return {'items': [{'code': s['code'], 'url': f'{r.site}/h/{s["code"]}.txt', 'createdAt': s['created_at']}
                      for s in q('SELECT * FROM shares WHERE account_id=? ORDER BY created_at DESC', r.acc['id'])]}


def share_delete(r, code):
    if not q1('SELECT 1 FROM shares WHERE code=? AND account_id=?', code, r.acc['id']): raise Fail(404, 'no such link')
    x('DELETE FROM shares WHERE code=?', code)
    return {'stopped': code}


def helper_json(h):
    who = row('accounts', h['helper_account_id'])
    return {**out(h, ('home_id', 'helper_account_id')), 'email': who['email'] if who else None, 'visiting': (h['until'] or 0) > now()}


def help_code_post(r):
    want, t = str(r.body.get('code') or ''), now()
    x('DELETE FROM help_codes WHERE expires_at<? AND helper_id IS NULL', t)
    if want and (not re.fullmatch(r'\d{4,8}', want) or row('help_codes', want, 'code')): raise Fail(409, 'that code is taken')
    code = want or digits(6)
    x('INSERT INTO help_codes VALUES(?,?,?,?,?,NULL)', code, r.acc['id'], r.dev['id'] if r.dev else None, t, t + 30 * MIN)
    return 201, help_code_get(r, code)


def help_code_get(r, code):
    c = q1('SELECT * FROM help_codes WHERE code=? AND account_id=?', code, r.acc['id'])
    if not c: raise Fail(404, 'no such code')
    h = row('helpers', c['helper_id']) if c['helper_id'] else None
    state = 'redeemed' if c['helper_id'] else 'expired' if c['expires_at'] < now() else 'waiting'
    return {'code': code, 'state': state, 'expiresAt': c['expires_at'], 'helper': helper_json(h) if h else None}


def help_redeem(r):
    c = row('help_codes', str(r.body.get('code') or ''), 'code')
    if not c: raise Fail(404, 'no such code')
    if c['helper_id']: raise Fail(409, 'that code was already used')
    if c['expires_at'] < now(): raise Fail(410, 'the code has expired')
    if c['account_id'] == r.acc['id']: raise Fail(400, 'that code is for your own home')
    name, find = str(r.body.get('name') or r.acc['email'].split('@')[0]), 'SELECT * FROM helpers WHERE home_id=? AND helper_account_id=?'
    h = q1(find, c['account_id'], r.acc['id'])  # a helper coming back keeps its link
    if h: x('UPDATE helpers SET name=?, code=? WHERE id=?', name, c['code'], h['id'])
    else: x('INSERT INTO helpers VALUES(?,?,?,?,?,?,0)', new_id('h'), c['account_id'], r.acc['id'], name, c['code'], now())
    h = q1(find, c['account_id'], r.acc['id'])
    x('UPDATE help_codes SET helper_id=? WHERE code=?', h['id'], c['code'])
    return {'link': h['id'], 'home': row('accounts', c['account_id'])['email'], 'until': h['until']}


def helpers_get(r): return [helper_json(h) for h in q('SELECT * FROM helpers WHERE home_id=? ORDER BY created_at', r.acc['id'])]


def helper_until(r, hid, what):
    own('helpers', hid, r.acc, 'home_id')
    x('UPDATE helpers SET until=? WHERE id=?', now() + int(r.body.get('minutes') or 60) * MIN if what == 'letin' else 0, hid)
    return helper_json(row('helpers', hid))


def helper_delete(r, hid):
    own('helpers', hid, r.acc, 'home_id')
    x('DELETE FROM helpers WHERE id=?', hid)
    return {'deleted': hid}


def home_get(r, link):
    h = own('helpers', link, r.acc, 'helper_account_id')
    if (h['until'] or 0) <= now(): raise Fail(403, 'not let in now')
    home = type('Home', (), {'acc': row('accounts', h['home_id']), 'dev': None})
    return {'link': link, 'email': home.acc['email'], 'until': h['until'], 'profiles': profiles_get(home),
            'playlists': playlists_get(home), 'devices': devices_get(home)}


# ---- app updates, pages ------------------------------------------------------------------------------

def releases():
    found = sorted(os.listdir(ARGS.releases)) if ARGS.releases and os.path.isdir(ARGS.releases) else []
    return {int(m[1]): os.path.join(ARGS.releases, f) for f in found for m in [re.search(r'(\d+)\.dmg$', f)] if m}


def app_latest(r):
    rel = releases()
    if r.query.get('platform', 'mac') != 'mac' or not rel: raise Fail(404, 'no release')
    b = max(rel)
    side = rel[b][:-4] + '.json'
    meta = jl(open(side).read(), {}) if os.path.isfile(side) else {}
    if meta.get('channel', 'stable') != r.query.get('channel', 'stable'): raise Fail(404, 'no release on that channel')
    data = open(rel[b], 'rb').read()
    return {'platform': 'mac', 'channel': 'stable', 'build': b, 'versionName': f'build {b}', 'release': str(b),
            'url': f'{r.site}/api/v1/app/mac/{b}', 'sha256': hashlib.sha256(data).hexdigest(), 'size': len(data), 'minBuild': 0,
            'minimumMacOS': '0', 'arch': ['arm64', 'x86_64'], 'bundleId': 'tv.lorvizo.mac', 'notes': '', 'noteLines': [],
            **{k: v for k, v in meta.items() if k not in ('build', 'sha256', 'size')}}


def app_mac(r, build):
    path = releases().get(int(build))
    if not path: raise Fail(404, 'no such build')
    return 200, open(path, 'rb').read(), [('Content-Type', 'application/x-apple-diskimage')]


def stamp(ms): return time.strftime('%Y-%m-%d %H:%M:%S', time.localtime((ms or 0) / 1000))


def page(path):
    m = re.fullmatch(r'/f/(\w+)', path)
    f = m and row('feedback', m[1], 'code')
    if f:
        extra = ''.join(f'  {k}: {v}\n' for k, v in jl(f['extra'], {}).items())
        return 200, (f'Feedback {f["code"]}\nFrom: {f["email"]}\nSent: {stamp(f["created_at"])}\nVia: {f["via"]}\n\n{f["text"]}\n'
                     + (f'\nDetails:\n{extra}' if extra else '') + '\nLog:\n' + ''.join(f'  {l}\n' for l in jl(f['log'], [])))
    m = re.fullmatch(r'/h/(\w+)\.txt', path)
    s = m and row('shares', m[1], 'code')
    if s:  # the text the screen shared, then what the service holds on that screen and the account's reports
        d, text = row('devices', s['device_id']), s['text'].rstrip() + '\n'
        if d: text += f'\nScreen: {d["name"]} · {d["model"]} · {d["platform"] or ""} {d["os"] or ""} · app {d["app_version"]}\n'
        reps = q('SELECT * FROM reports WHERE account_id=? ORDER BY created_at DESC LIMIT 10', s['account_id'])
        if reps: text += '\nRecent reports:\n' + ''.join(f'- {p["kind"]}: {p["summary"]} ({stamp(p["created_at"])})\n' for p in reps)
        return 200, text
    return 404, 'not found, or no longer there\n'


# ---- titles: the service relays TMDB for the apps (it holds the key); this stand-in answers from its own few --------

CAST = {6193: 'Leonardo DiCaprio', 24045: 'Joseph Gordon-Levitt', 27578: 'Elliot Page', 3084: 'Marlon Brando',
        1158: 'Al Pacino', 17419: 'Bryan Cranston', 84497: 'Aaron Paul'}
TITLES = {  # key: (name, logo light|dark, [(person, character)], [keys more like it])
    'movie/27205': ('Inception', 'light', [(6193, 'Dom Cobb'), (24045, 'Arthur'), (27578, 'Ariadne')], ['movie/238', 'tv/1396']),
    'movie/238': ('The Godfather', 'dark', [(3084, 'Don Vito Corleone'), (1158, 'Michael Corleone')], []),
    'tv/1396': ('Breaking Bad', 'light', [(17419, 'Walter White'), (84497, 'Jesse Pinkman')], ['movie/27205']),
}
POPULAR = {'movie': ['movie/27205', 'movie/238'], 'tv': ['tv/1396']}


def brief(key):
    kind, tid = key.split('/')
    return {'id': int(tid), 'media_type': kind, ('title' if kind == 'movie' else 'name'): TITLES[key][0]}


def titles_popular(r, kind): return {'results': [brief(k) for k in POPULAR[kind]]}


def title_get(r, kind, tid):
    key = f'{kind}/{tid}'
    if key not in TITLES: raise Fail(404, {'status_message': 'The resource you requested could not be found.'})
    name, logo, cast, like = TITLES[key]
    return dict(brief(key), images={'logos': [{'file_path': f'{r.site}/api/v1/tmdb/logos/{kind}-{tid}-{logo}.png', 'iso_639_1': 'en'}]},
                credits={'cast': [{'id': p, 'name': CAST[p], 'character': c} for p, c in cast]},
                recommendations={'results': [brief(k) for k in like]})


def person_get(r, pid):
    pid = int(pid)
    if pid not in CAST: raise Fail(404, {'status_message': 'The resource you requested could not be found.'})
    known = [dict(brief(k), character=c) for k, (_, _, cast, _) in TITLES.items() for p, c in cast if p == pid]
    return {'id': pid, 'name': CAST[pid], 'biography': f'{CAST[pid]} is an actor.', 'combined_credits': {'cast': known}}


def logo_png(r, kind, tid, shade):
    """A wordmark-like logo: bars on a clear ground, light or dark."""
    import struct, zlib
    w, h, ink = 300, 90, (240, 236, 225) if shade == 'light' else (40, 30, 26)
    rows = b''.join(b'\0' + b''.join(bytes(ink + (255,)) if (y // 15) % 2 == 0 and (x // 20) % 3 != 2 else b'\0\0\0\0'
                                     for x in range(w)) for y in range(h))
    chunk = lambda t, d: struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d))
    data = (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(rows)) + chunk(b'IEND', b''))
    return 200, data, [('Content-Type', 'image/png')]


# ---- routing -------------------------------------------------------------------------------------------

AUTH = [('POST', '/auth/email/start', email_start, 'open'), ('POST', '/auth/email/verify', email_verify, 'open')]
ID = r'([\w-]+)'
API = AUTH + [
    ('POST', '/auth/signout', sign_out, 'user'), ('POST', '/device/start', device_start, 'open'),
    ('POST', '/device/approve', device_approve, 'user'), ('POST', '/device/token', device_token, 'open'),
    ('GET', '/me', lambda r: me_json(r.acc, r.dev), 'user'),
    ('GET', '/devices', devices_get, 'user'), ('PATCH', '/devices/' + ID, device_patch, 'user'),
    ('GET', '/profiles', profiles_get, 'user'), ('POST', '/profiles', profile_post, 'user'),
    ('GET', '/playlists', playlists_get, 'user'), ('POST', '/playlists', playlist_post, 'user'),
    ('PATCH', '/playlists/' + ID, playlist_patch, 'user'), ('DELETE', '/playlists/' + ID, playlist_delete, 'user'),
    ('GET', f'/playlists/{ID}/session', session_get, 'user'), ('PUT', f'/playlists/{ID}/session', session_put, 'user'),
    ('GET', '/sync', sync_get, 'user'), ('POST', '/sync', sync_post, 'user'),
    ('GET', '/account/export', account_export, 'user'), ('DELETE', '/account', account_delete, 'user'),
    ('GET', '/invites', invites_get, 'user'), ('POST', '/feedback', feedback_post, 'user'),
    ('POST', '/reports', report_post, 'user'), ('GET', '/reports', reports_get, 'user'),
    ('POST', '/help/share', share_post, 'user'), ('GET', '/help/shares', shares_get, 'user'),
    ('DELETE', r'/help/share/(\w+)', share_delete, 'user'),
    ('POST', '/help/codes', help_code_post, 'user'), ('GET', r'/help/codes/(\w+)', help_code_get, 'user'),
    ('POST', '/help/redeem', help_redeem, 'user'), ('GET', '/help/helpers', helpers_get, 'user'),
    ('POST', f'/help/helpers/{ID}/(letin|stop)', helper_until, 'user'), ('DELETE', '/help/helpers/' + ID, helper_delete, 'user'),
    ('GET', '/help/homes/' + ID, home_get, 'user'),
    ('GET', '/app/latest', app_latest, 'open'), ('GET', r'/app/mac/(\d+)', app_mac, 'open'),
    ('GET', '/tmdb/(movie|tv)/popular', titles_popular, 'user'), ('GET', r'/tmdb/(movie|tv)/(\d+)', title_get, 'user'),
    ('GET', r'/tmdb/person/(\d+)', person_get, 'user'), ('GET', r'/tmdb/logos/(movie|tv)-(\d+)-(light|dark)\.png', logo_png, 'open'),
]
ADMIN = AUTH + [('POST', '/admin/invites', admin_invite, 'user'), ('GET', '/admin/feedback', admin_feedback, 'user')]


class Req:
    dev = tok = acc = None


def who(r, h):
    auth = h.headers.get('Authorization', '')
    tok = auth[7:].strip() if auth.startswith('Bearer ') else None
    if not tok:
        name, jar = 'admin_session' if r.admin else 'session', SimpleCookie(h.headers.get('Cookie', ''))
        tok = jar[name].value if name in jar else None
    t = row('tokens', tok, 'token') if tok else None
    if not t or bool(t['admin']) != r.admin: raise Fail(401, 'signed out: that token is no longer good' if tok else 'not signed in')
    r.tok, r.acc, r.dev = tok, row('accounts', t['account_id']), row('devices', t['device_id']) if t['device_id'] else None
    if r.dev: x('UPDATE devices SET last_seen_at=? WHERE id=?', now(), r.dev['id'])


def route(h, method, path, query, raw):
    for prefix, table in (('/api/v1', API), ('/admin-api/v1', ADMIN)):
        if not path.startswith(prefix + '/'): continue
        sub = path[len(prefix):]
        for m_, rx, fn, need in table:
            m = re.fullmatch(rx, sub)
            if not m or m_ != method: continue
            r = Req()
            r.admin, r.query, r.size, r.site = table is ADMIN, query, len(raw), 'http://' + h.headers.get('Host', f'127.0.0.1:{ARGS.port}')
            try: r.body = json.loads(raw) if raw.strip() else {}
            except ValueError: raise Fail(400, 'the body is not JSON')
            if not isinstance(r.body, dict): raise Fail(400, 'the body must be a JSON object')
            if need != 'open': who(r, h)
            return fn(r, *m.groups())
        raise Fail(404, f'no {method} {sub}')
    return page(path)


class Handler(BaseHTTPRequestHandler):
    protocol_version = 'HTTP/1.1'

    def log_message(self, fmt, *args): sys.stderr.write('fake-api: ' + fmt % args + '\n')

    def serve(self, method):
        raw, u = self.rfile.read(int(self.headers.get('Content-Length') or 0)), urlsplit(self.path)
        try:
            with LOCK:
                DB.execute('BEGIN IMMEDIATE')
                try:
                    res = route(self, method, u.path.rstrip('/') or '/', {k: v[-1] for k, v in parse_qs(u.query).items()}, raw)
                    DB.execute('COMMIT')
                except BaseException:
                    DB.execute('ROLLBACK')
                    raise
        except Fail as f: res = (f.status, f.body)
        except Exception as e:
            traceback.print_exc()
            res = (500, {'error': f'{type(e).__name__}: {e}'})
        status, body, headers = ((res if isinstance(res, tuple) else (200, res)) + ([],))[:3]
        if isinstance(body, bytes): data, kind = body, 'application/octet-stream'
        elif isinstance(body, str): data, kind = body.encode(), 'text/plain; charset=utf-8'
        else: data, kind = json.dumps(body, separators=(',', ':'), ensure_ascii=False).encode(), 'application/json'
        self.send_response(status)
        for k, v in [('Content-Type', kind)] * all(k != 'Content-Type' for k, _ in headers) + headers + [('Content-Length', str(len(data)))]:
            self.send_header(k, v)
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self): self.serve('GET')
    def do_POST(self): self.serve('POST')
    def do_PUT(self): self.serve('PUT')
    def do_PATCH(self): self.serve('PATCH')
    def do_DELETE(self): self.serve('DELETE')


def main():
    global ARGS, DB
    p = argparse.ArgumentParser(description='A stand-in for testing: the account service.')
    p.add_argument('--port', type=int, default=8787)
    p.add_argument('--db')
    p.add_argument('--releases')
    p.add_argument('--admin', action='append')
    p.add_argument('--max-page-items', type=int, default=500)
    p.add_argument('--max-page-bytes', type=int, default=1_000_000)
    ARGS = p.parse_args()
    state = os.path.join(os.path.dirname(os.path.abspath(__file__)), '.wrangler-state')
    ARGS.admin = [e.lower() for e in ARGS.admin or ['admin@example.com']]
    ARGS.db = ARGS.db or os.path.join(state, 'fake-api.sqlite')
    os.makedirs(os.path.dirname(os.path.abspath(ARGS.db)), exist_ok=True)
    os.makedirs(state, exist_ok=True)
    if ARGS.port == 8787:  # the service the app's drives use; a test's own private one leaves stubs/d1 alone
        with open(os.path.join(state, 'fake-api.path'), 'w') as f: f.write(os.path.abspath(ARGS.db))
    DB = sqlite3.connect(ARGS.db, check_same_thread=False, isolation_level=None)
    DB.row_factory = sqlite3.Row
    DB.execute('PRAGMA journal_mode=WAL')
    DB.execute('PRAGMA busy_timeout=5000')
    DB.executescript(SCHEMA)
    server = ThreadingHTTPServer(('127.0.0.1', ARGS.port), Handler)
    server.daemon_threads = True
    print(f'fake-api: http://127.0.0.1:{ARGS.port}/api/v1 (admin /admin-api/v1), db {ARGS.db}', flush=True)
    try: server.serve_forever()
    except KeyboardInterrupt: pass


if __name__ == '__main__':
    main()
