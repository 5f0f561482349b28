#!/usr/bin/env python3
"""Writes snooker-tour's placeholder resources into src/main/resources, in the formats the
loaders read: /ml.bin (MultiLingual.load), /math.bin (FixedPoint.startup), /cameras.bin
(Software3D.loadCameras), the *.is.idx sprite indexes (ImageSet) with one blank PNG each, and the
plain PNGs the screens load. Run from the module folder: python3 tools/gen_resources.py"""
import math, os, struct, zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')
LINES = 340


def png(name, w, h, rgba=(0, 0, 0, 0)):
    raw = b''.join(b'\0' + bytes(rgba) * w for _ in range(h))
    def chunk(t, d):
        return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d) & 0xffffffff)
    data = (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))
    open(os.path.join(OUT, name), 'wb').write(data)


def utf(s):
    b = s.encode('utf-8')
    return struct.pack('>H', len(b)) + b


def imageset(name, sequences, font=False):
    """sequences: list of (label, frames, w, h); all frames cut side by side from <name>_00.png."""
    body = b''
    entries = 0
    x = 0
    for label, frames, w, h in sequences:
        body += struct.pack('>h', frames) + utf(label)
        for f in range(frames):
            body += struct.pack('>bb', 0, 0) + struct.pack('>hhhh', x, 0, w, h)
            if font:
                body += struct.pack('>h', 32 + f)
            x += w
            entries += 1
    head = struct.pack('>h', 0) + struct.pack('>b', 1 if font else 0) + struct.pack('>hh', 1, entries)
    open(os.path.join(OUT, name + '.is.idx'), 'wb').write(head + body)
    png(name + '_00.png', max(x, 1), max(h for _, _, _, h in sequences), (255, 255, 255, 255) if font else (0, 0, 0, 0))


def main():
    os.makedirs(OUT, exist_ok=True)
    # text: two languages, placeholder text per id
    langs = [('en', 'ENGLISH'), ('de', 'DEUTSCH')]
    data = struct.pack('>hh', len(langs), LINES)
    for short, long_name in langs:
        data += utf(short) + utf(long_name)
    for short, _ in langs:
        for i in range(LINES):
            data += utf('%s %d' % (short.upper(), i))
    open(os.path.join(OUT, 'ml.bin'), 'wb').write(data)
    # sine table: 257 entries over a turn; asin: 65 entries up to 0.75, 194 from 0.75 to 1
    fp = lambda v: int(round(v * 65536))
    sin = [fp(math.sin(2 * math.pi * i / 256)) for i in range(257)]
    unit = 256 / (2 * math.pi)
    low = [fp(math.asin(min(1.0, i / 85.33333)) * unit) for i in range(65)]
    high = [fp(math.asin(min(1.0, 0.75 + j / 768.0)) * unit) for j in range(194)]
    data = struct.pack('>h', len(sin)) + b''.join(struct.pack('>i', v) for v in sin)
    data += struct.pack('>hh', len(low), len(high)) + b''.join(struct.pack('>i', v) for v in low + high)
    open(os.path.join(OUT, 'math.bin'), 'wb').write(data)
    # five cameras looking straight down on the table: right (up x forward), up, forward, eye;
    # then the fov (1 << 24 a turn: one radian) and two unused ints (offset, count)
    cams = b''
    for c in range(5):
        rows = [(-1, 0, 0), (0, 1, 0), (0, 0, -1), (0, 0, 190)]
        for r in rows:
            cams += b''.join(struct.pack('>i', fp(v)) for v in r)
        cams += struct.pack('>3i', 2670177, 0, 0)
    open(os.path.join(OUT, 'cameras.bin'), 'wb').write(struct.pack('>i', 5) + cams)
    # fonts: the 95 printable ASCII characters
    imageset('smallfont', [('smallfont', 95, 6, 9)], font=True)
    imageset('mediumfont', [('mediumfont', 95, 8, 12)], font=True)
    imageset('gamefont', [('gamefont', 95, 8, 12)], font=True)
    imageset('menubars', [('bar', 1, 200, 20)])
    imageset('menu', [('button-icon', 8, 12, 12), ('stick', 16, 10, 60), ('left-tri', 4, 8, 12),
                      ('right-tri', 4, 8, 12), ('chalk', 8, 16, 16)])
    imageset('portraits', [('portrait', 8, 48, 56)])
    balls = [('topdown-' + c, 1, 8, 8) for c in
             ('white', 'yellow', 'green', 'brown', 'blue', 'pink', 'black', 'red')]
    imageset('game', [('ballspin', 2, 24, 24), ('topbar', 2, 12, 12), ('bottombar', 2, 12, 12),
                      ('topshadow', 1, 8, 8), ('playerturn', 2, 12, 12)] + balls)
    # plain pictures
    for name, w, h in [('title.png', 240, 320), ('menu_bg.png', 240, 320), ('slglogo.png', 120, 60),
                       ('plr1logo.png', 120, 60), ('menu-title_00.png', 200, 40),
                       ('curtain_0.png', 120, 320), ('curtain_1.png', 120, 320), ('curtain_2.png', 240, 40),
                       ('title_0.png', 80, 80), ('title_1.png', 80, 80), ('title_2.png', 80, 80),
                       ('title_3.png', 160, 40)]:
        png(name, w, h, (0, 0, 0, 255) if name in ('title.png', 'menu_bg.png') else (0, 0, 0, 0))
    for c in range(5):
        png('cam_%d.png' % c, 240, 320, (0, 96, 0, 255))
        png('cam_%d-cushion.png' % c, 240, 320, (0, 0, 0, 0))


if __name__ == '__main__':
    main()
