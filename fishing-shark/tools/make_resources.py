# Writes the placeholder resources of the fishing-shark module: blank art of the sizes the code
# draws, image sets (.is.idx + _00.png) with the sequences it asks for, /ml.bin text, math.bin,
# cameras.bin and the binary tables in the formats their loaders read.
# Run: python3 fishing-shark/tools/make_resources.py
import struct, zlib, os, math
R = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources') + '/'
os.makedirs(R, exist_ok=True)

def png(path, w, h):
    raw = b''.join(b'\x00' + b'\x00\x00\x00\x00' * w for _ in range(h))
    def chunk(t, d): return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d) & 0xffffffff)
    data = b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0)) + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b'')
    open(R + path, 'wb').write(data)

def utf(s):
    b = s.encode('utf-8'); return struct.pack('>H', len(b)) + b

# /ml.bin (MultiLingual.load): short languages, short lines, (short name, long name) per language,
# then every line of each language
LINES = 400
langs = [('en', 'ENGLISH'), ('de', 'DEUTSCH')]
out = struct.pack('>hh', len(langs), LINES)
for s, l in langs: out += utf(s) + utf(l)
for s, l in langs:
    for i in range(LINES): out += utf('%s %d' % (s.upper(), i))
open(R + 'ml.bin', 'wb').write(out)

# image sets (ImageSet): short header, byte flags, short files, short frame records; per sequence
# short frames, UTF label, per frame byte flags, byte file, x, y, w, h (and the char for fonts)
def imageset(name, seqs, font=False):
    out = struct.pack('>hbhh', 0, 1 if font else 0, 1, sum(q[1] for q in seqs))
    x = 0; maxh = 1
    for seq in seqs:
        label, frames, w, h = seq[:4]
        out += struct.pack('>h', frames) + utf(label)
        for f in range(frames):
            out += struct.pack('>bb', 0, 0) + struct.pack('>hhhh', x, 0, w, h)
            if font: out += struct.pack('>h', ord(seq[4][f]))
            x += w
        maxh = max(maxh, h)
    open(R + name + '.is.idx', 'wb').write(out)
    png(name + '_00.png', max(x, 1), maxh)

chars = ''.join(chr(c) for c in range(32, 127))
imageset('smallfont', [('smallfont', len(chars), 6, 9, chars)], True)
imageset('mediumfont', [('mediumfont', len(chars), 8, 12, chars)], True)
imageset('gametext', [('gametext', len(chars), 8, 12, chars)], True)
imageset('menu', [('button-icon', 8, 16, 16), ('stick', 8, 8, 40), ('left-tri', 2, 8, 12), ('right-tri', 2, 8, 12), ('chalk', 8, 16, 16),
                  ('confetti-1', 8, 4, 4), ('confetti-2', 8, 4, 4), ('confetti-3', 8, 4, 4), ('confetti-4', 8, 4, 4)])
imageset('game', [('down-arrow', 8, 16, 16), ('gameicon', 8, 32, 32), ('gauge-energy', 8, 12, 80), ('gauge-icon', 8, 24, 100), ('gauge-tension', 8, 12, 80),
                  ('left-arrow', 8, 16, 16), ('lure-icon', 8, 24, 24), ('pausemenu', 8, 32, 32), ('reel', 8, 32, 32), ('right-arrow', 8, 16, 16), ('shark-icon', 8, 16, 16)])
fx = ['ripple-big', 'ripple-small', 'splash-medium', 'splash-big-left', 'splash-big-right', 'fish-head-splash-big', 'fish-head-splash-mid',
      'fish-head-splash-small', 'money-shot-small', 'money-shot-med', 'money-shot-large', 'money-shot-vlarge', 'bubble-small', 'bubble-medium', 'bubble-large']
imageset('effects', [(n, 8, 24, 24) for n in fx])

for n, w, h in [('plr1logo', 120, 60), ('title', 240, 320), ('menu-title_00', 200, 60), ('map', 240, 320), ('winscreen', 240, 320),
                ('bg-generic-water', 480, 120), ('bg-generic-water2', 480, 120), ('bg-scrolling-sky', 480, 120), ('bg-scrolling-sky2', 480, 120),
                ('bg-scrolling-sky3', 480, 120), ('boat_front_mid', 240, 100), ('boat-icon', 16, 16),
                ('chase-sky', 240, 120), ('chase-water', 480, 200), ('chase-boat0', 64, 32), ('chase-boat1', 64, 32), ('chase-fin0', 32, 24),
                ('chase-fin1', 32, 24), ('chase-finrev0', 32, 24), ('chase-finrev1', 32, 24), ('chase-mouth', 64, 48),
                ('left-arrow', 16, 16), ('right-arrow', 16, 16), ('down-arrow', 16, 16),
                ('trophy-bronze', 48, 48), ('trophy-silver', 48, 48), ('trophy-gold', 48, 48)] + [('bg_%d' % i, 480, 200) for i in range(7)]:
    png(n + '.png', w, h)

# math.bin (FixedPoint.startup): sine (257 entries, 256 per turn) and asin tables, 16.16
sin = [int(round(math.sin(2 * math.pi * i / 256) * 65536)) for i in range(257)]
lo = [int(round(math.asin(min(1, i * 3 / 256)) / (2 * math.pi) * 256 * 65536)) for i in range(65)]
hi = [int(round(math.asin(min(1, 0.75 + j / 768)) / (2 * math.pi) * 256 * 65536)) for j in range(194)]
open(R + 'math.bin', 'wb').write(struct.pack('>h', len(sin)) + b''.join(struct.pack('>i', v) for v in sin)
                               + struct.pack('>hh', len(lo), len(hi)) + b''.join(struct.pack('>i', v) for v in lo + hi))

# binary tables (CSVLoader.loadCSV): short columns, short rows, (UTF heading, byte type) per
# column, then the columns of shorts
def table(name, cols, rows):
    out = struct.pack('>hh', len(cols), rows)
    for h, _ in cols: out += utf(h) + struct.pack('>b', 3)
    for h, vals in cols:
        assert len(vals) == rows, (name, h)
        out += b''.join(struct.pack('>h', v) for v in vals)
    open(R + name, 'wb').write(out)

# fish kinds: tiny, small, medium, large, huge, shark
table('fishdata.bin', [('MinWeightLbs', [1, 2, 4, 6, 9, 12]), ('MaxWeightLbs', [2, 4, 6, 9, 12, 15]),
    ('Lure1_Attract_Per', [60, 50, 40, 30, 20, 10]), ('Lure2_Attract_Per', [50, 60, 50, 40, 30, 20]), ('Lure3_Attract_Per', [40, 50, 60, 50, 40, 30]),
    ('Lure4_Attract_Per', [30, 40, 50, 60, 50, 40]), ('Lure5_Attract_Per', [20, 30, 40, 50, 60, 50]),
    ('StartStrength', [20, 30, 40, 55, 70, 90]), ('StrengthIncRate', [5, 6, 7, 8, 9, 10]), ('StrengthDecRate', [10, 9, 8, 7, 6, 5])], 6)
# angler types Skill1..Skill10: rows 0-4 catch chance per weight class, row 5 speed
table('fishermen.bin', [('Skill%d' % (k + 1), [30 - k, 20, 10 + k, 5 + k // 2, k // 3, 10 * k]) for k in range(10)], 6)
table('itemeffects.bin', [('RodTensionBonusPercent', [0, 10, 20, 30, 40, 50, 60, 70]), ('LineWeightLbs', [6, 8, 10, 12, 14, 17, 20, 25]),
                          ('ReelSpeed', [10, 12, 14, 16, 18, 20, 22, 24])], 8)
table('arcademode.bin', [('Location', [0, 1, 2, 3, 4]), ('TimeSecs', [300, 300, 300, 300, 300]), ('BonusPerPound', [2, 2, 3, 3, 4]),
    ('PointsPerPound', [10, 10, 15, 15, 20]), ('TargetPounds', [10, 15, 20, 25, 30]), ('RodEquiped', [0, 1, 2, 3, 4]), ('ReelEquiped', [0, 1, 2, 3, 4]),
    ('LineEquiped', [0, 1, 2, 3, 4]), ('LureEquiped', [0, 1, 2, 3, 4]), ('TinyFish', [5, 4, 3, 2, 1]), ('SmallFish', [4, 4, 3, 3, 2]),
    ('MediumFish', [3, 3, 3, 3, 3]), ('LargeFish', [1, 2, 2, 3, 3]), ('HugeFish', [0, 1, 1, 2, 2]), ('KempyFish', [0, 0, 0, 0, 1])], 5)
def split(n): base = [n // 10] * 10; base[0] += n - sum(base); return base
table('competitors.bin', [('%d_Day%d' % (c + 1, d + 1), split([49, 29, 9][d])) for c in range(5) for d in range(3)], 10)

# cameras.bin (Software3D.loadCameras): int count; per camera right (up x forward), up, forward,
# position (3 ints each, 16.16), the field of view (1 << 24 a turn: half a radian), offset, count
def fp(v): return int(v * 65536)
cam = [(-1, 0, 0), (0, 0, 1), (0, 1, 0), (0, -45, 8)]
open(R + 'cameras.bin', 'wb').write(struct.pack('>i', 2) + b''.join(b''.join(struct.pack('>i', fp(v)) for vec in cam for v in vec) + struct.pack('>3i', 1335088, 0, 0) for _ in range(2)))
print('ok')
