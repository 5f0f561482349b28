#!/usr/bin/env python3
"""Writes the placeholder resources streetball loads (src/main/resources), in the formats its
loaders read: MultiLingual /ml.bin, FixedMath /math.bin, ResourceBank *.is.idx sprite indexes with
one blank PNG per bank, ConfigLoader skeleton .bin + node list, and blank title images."""
import os, struct, zlib, math, sys
OUT = sys.argv[1] if len(sys.argv) > 1 else os.path.join(os.path.dirname(__file__), '..', 'src', 'main', 'resources')
os.makedirs(OUT, exist_ok=True)

def w(name, data):
    open(os.path.join(OUT, name), 'wb').write(data)

def utf(s):
    b = s.encode('utf-8'); return struct.pack('>H', len(b)) + b

def png(wd, ht, rgba=(0, 0, 0, 0)):
    raw = b''.join(b'\x00' + bytes(rgba) * wd for _ in range(ht))
    def chunk(t, d):
        return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d) & 0xffffffff)
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', wd, ht, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))

# /ml.bin: languages, lines, (short, long name) per language, then every line per language
LANGS = [('en', 'English'), ('de', 'Deutsch')]
LINES = 272
ml = struct.pack('>hh', len(LANGS), LINES)
for s, l in LANGS:
    ml += utf(s) + utf(l)
for s, _ in LANGS:
    for i in range(LINES):
        ml += utf('%s%d' % (s.upper(), i))
w('ml.bin', ml)

# /math.bin: 257 sine entries in 16.16 over 256 steps, then two shorts sizing the second table
sin = [int(round(math.sin(i * 2 * math.pi / 256) * 65536)) for i in range(257)]
w('math.bin', struct.pack('>h', len(sin)) + b''.join(struct.pack('>i', v) for v in sin)
  + struct.pack('>hh', 257, 0) + b''.join(struct.pack('>i', v) for v in
                                        [int(round(math.cos(i * 2 * math.pi / 256) * 65536)) for i in range(257)]))

def bank(name, sprites, font=False, size=(64, 64), rgba=(0, 0, 0, 0)):
    """name.is.idx: sprite name -> list of (w, h) frames, all cut from one blank image name_00.png"""
    d = struct.pack('>h', 0) + struct.pack('>b', 1 if font else 0) + struct.pack('>hh', 1, len(sprites))
    for key, frames in sprites:
        d += struct.pack('>h', len(frames)) + utf(key)
        for fw, fh, *ch in frames:
            d += struct.pack('>bb', 0, 0) + struct.pack('>hhhh', 0, 0, fw, fh)
            if font:
                d += struct.pack('>h', ch[0])
    w(name + '.is.idx', d)
    w(name + '_00.png', png(size[0], size[1], rgba))

# fonts: upper case, digits and signs; each glyph a 5x7 cell
glyphs = [(5, 7, c) for c in range(33, 97)] + [(5, 7, c) for c in range(123, 127)]
bank('smallfont', [('smallfont', glyphs)], font=True, size=(8, 8), rgba=(128, 128, 128, 255))
bank('mediumfont', [('mediumfont', [(6, 9, c) for _, _, c in glyphs])], font=True, size=(8, 10), rgba=(128, 128, 128, 255))
icons = ['left-tri', 'right-tri', 'miami-icon', 'losangeles-icon', 'chicago-icon', 'newyork-icon',
         'congratulations-icon', 'hand', 'map', 'quickplay-icon', 'arcade-icon', 'about-icon', 'gmg-icon',
         'options-icon', 'highscore-icon', 'help-icon', 'quit-icon']
bank('menu', [('button-icon', [(12, 12)] * 8)] + [(k, [(32, 32)]) for k in icons])
# the ball's shadow is flat: a block needs the shooter more than its height below the jumper and
# at most toScreenY(20) = 11 away
bank('game', [(k, [(12, 4 if k == 'basketball-shadow' else 12)] * 2) for k in ['basketball', 'accuracy-arrow', 'basketball-shadow', 'shadow']])
bank('hud', [('energy-bars-frame', [(60, 16)]), ('clock', [(30, 16)] * 2), ('mini-portrait', [(16, 16)] * 8)])
for who in ['fatjoe', 'murs']:
    bank('cs-' + who, [(k, [(48, 64)] * 9) for k in ['base', 'bling', 'eyewear', 'headgear', 'tops']])

# skeleton: fatjoe-animations.bin names the image bank and the node list; 40 animations of 10 frames
# (the play screen steps jumpOffsets[10] by frame and resolves shots at frameCount - 3) at 20 a
# second, with one cell each (brush frame 0 at the node, layer 0)
anims = b''
for a in range(40):
    anims += utf('anim%d' % a) + struct.pack('>h', 10) + bytes([1] * 10) + struct.pack('>10h', *([0, 1] * 5)) + bytes(10)
    anims += struct.pack('>bb', 20, 1 if a in (0, 1, 2) else 0)
cells = [(0 << 28) | (0 << 20), (0 << 28) | (0 << 20)]
w('fatjoe-animations.bin', utf('fatjoe') + utf('fatjoe-nodes.txt') + struct.pack('>b', 40) + anims
  + struct.pack('>h', len(cells)) + b''.join(struct.pack('>i', c) for c in cells))
w('fatjoe-nodes.txt', b'// nodes of the placeholder skeleton\n1\nbody:0\n')
bank('fatjoe', [('brush', [(24, 48)] * 2)])

for n, (iw, ih) in {'titleblank.png': (240, 320), 'titlelogo.png': (200, 80), 'plr1logo.png': (120, 60),
                    'slg-shine.png': (240, 40), 'slg-splash.png': (200, 100), 'menu-bg.png': (240, 320),
                    'level3-front0.png': (240, 320), 'level3-front1.png': (240, 320)}.items():
    w(n, png(iw, ih))
