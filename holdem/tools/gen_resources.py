#!/usr/bin/env python3
"""Writes holdem's placeholder resources into ../src/main/resources: blank PNGs, image archives
(.is, the format unnamed/FontFileReader reads) with frame tables (.frm), and the text files
(/text_xx, the format TextUtil.load and ResourceStreams read). Placeholder text: "T<id>"."""
import os, struct, zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')

def png(w, h):
    raw = b''.join(b'\x00' + b'\x00\x00\x00\x00' * w for _ in range(h))
    def chunk(t, d):
        c = struct.pack('>I', len(d)) + t + d
        return c + struct.pack('>I', zlib.crc32(t + d) & 0xffffffff)
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))

def rects(n, w, h, offset=0, ascent=None):
    # frame: x, y, width, height, offset, ascent
    return [(0, 0, w, h, offset, h if ascent is None else ascent)] * n

def frames(fr):
    return struct.pack('>h', len(fr)) + b''.join(struct.pack('>6h', *f) for f in fr)

def utf(s):
    b = s.encode('utf-8')
    return struct.pack('>H', len(b)) + b

def archive(sheets):
    out = bytes([len(sheets)])
    for name, charset, fr, (w, h) in sheets:
        p = png(w, h)
        out += utf(name) + utf(charset) + frames(fr) + struct.pack('>i', len(p)) + p
    return out

def write(name, data):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)

os.makedirs(OUT, exist_ok=True)
# Fonts: BitmapFont indexes glyphs by code - 32 (codes up to 351 after encoding).
write('pmfont02.is', archive([('pmfont02', '', rects(352, 6, 10, 0, 8), (6, 10))]))
charset = ''.join(chr(c) for c in range(32, 127))
write('gametext', archive([('gametext', charset, rects(len(charset), 6, 10), (6, 10))]))
# Cards: 30 frames; Card.width reads frame 0's offset, Card.height frame 0's width.
write('cards.is', archive([('cards', '', rects(30, 20, 28, 20), (20, 28))]))
write('cards.is.frm', frames(rects(30, 20, 28, 20)))
for n in ('uielements', 'dealingcards'):
    write(n + '.is', archive([(n, '', rects(64, 16, 16), (16, 16))]))
    write(n + '.is.frm', frames(rects(64, 16, 16)))
for i, n in enumerate(('bg-pool', 'bg-warehouse', 'bg-casino', 'bg-reece')):
    write('background%d.is' % (i + 1), archive([(n, '', rects(1, 480, 320), (480, 320))]))
for n, (w, h) in {'ttl_playerone.png': (200, 60), 'splash_screen00.png': (240, 320),
                  'splash_screen01.png': (240, 320), 'menu_screen00.png': (240, 320),
                  'gameover_on.png': (200, 40), 'gameover_off.png': (200, 40)}.items():
    write(n, png(w, h))
# Text: a 4-byte header, then section 0 (429 lines) whose first 4 bytes are the length of the
# rest of it (ResourceStreams skips by it), then section 1 (152 lines of table talk). Each line
# ends with '|'; line 0 keeps the 4 length bytes in front.
def lines(n, prefix):
    return ''.join('%s%d|' % (prefix, i) for i in range(n)).encode('latin-1')
sec0 = lines(429, 'T')
sec1 = lines(152, 'L')
text = struct.pack('>i', 2) + struct.pack('>i', len(sec0)) + sec0 + sec1
for lang in ('en', 'es', 'fr', 'it', 'de'):
    write('text_' + lang, text)
