#!/usr/bin/env python3
"""Lists the t("…") / tk("…") texts in src/main/java missing from src/main/assets/i18n/en.json.
Usage: python3 build/i18n-extract.py [PROJECT_DIR]
  prints the missing texts as a JSON object with empty values (translate them and add them to en.json);
  -a prints every text, -d lists t()/tk() calls whose argument is not a plain literal."""
import json, os, re, sys
root = next((a for a in sys.argv[1:] if not a.startswith('-')),
            os.path.dirname(os.path.dirname(os.path.abspath(__file__))))
call = re.compile(r'(?<![\w.])(?:t|tk)\(\s*(?=["\w])')
esc = {'n': '\n', 't': '\t', 'r': '\r', 'b': '\b', '"': '"', "'": "'", '\\': '\\', '$': '$'}

def literal(s, i):
    """Parses a Kotlin string literal at s[i]; returns (text, has_template) or None."""
    if s.startswith('"""', i):
        j = s.index('"""', i + 3)
        body = s[i + 3:j]
        return body, '$' in body
    if s[i] != '"':
        return None
    out, tmpl, i = [], False, i + 1
    while True:
        if s[i] == '"':   # "a" + "b": a concatenation of literals is one text
            m = re.compile(r'"\s*\+\s*"(?!"")').match(s, i)
            if not m:
                break
            i = m.end(); continue
        c = s[i]
        if c == '\\':
            n = s[i + 1]
            if n == 'u':
                out.append(chr(int(s[i + 2:i + 6], 16))); i += 6; continue
            out.append(esc.get(n, n)); i += 2; continue
        if c == '$' and (s[i + 1] == '{' or s[i + 1].isalpha()):
            tmpl = True
        out.append(c); i += 1
    return ''.join(out), tmpl

keys, dyn = {}, []
for d, _, fs in os.walk(os.path.join(root, 'src/main/java')):
    for f in sorted(fs):
        if not f.endswith('.kt'):
            continue
        p = os.path.join(d, f); s = open(p, encoding='utf-8').read()
        for m in call.finditer(s):
            r = literal(s, m.end())
            where = '%s:%d' % (os.path.relpath(p, root), s.count('\n', 0, m.start()) + 1)
            if r is None or r[1]:
                dyn.append(where + '  ' + s[m.start():m.start() + 70].split('\n')[0])
            else:
                keys.setdefault(r[0], where)
en_path = os.path.join(root, 'src/main/assets/i18n/en.json')
en = json.load(open(en_path, encoding='utf-8')) if os.path.exists(en_path) else {}
if '-d' in sys.argv:
    print('\n'.join(dyn)); sys.exit()
show = keys if '-a' in sys.argv else {k: v for k, v in keys.items() if k not in en}
print(json.dumps({k: '' for k in show}, ensure_ascii=False, indent=1))
print('# %d texts, %d missing from en.json, %d non-literal calls (-d)' % (len(keys), sum(k not in en for k in keys), len(dyn)), file=sys.stderr)
