#!/usr/bin/env python3
"""Writes pingpong's placeholder resources into src/main/resources: blank (transparent) images of
the sizes the code expects, .is sprite sheets in the layout lib/canvas/SpriteSheet reads (int count;
per sprite UTF name, short frames, per frame short x, y, w, h; then the PNG), /cameras.bin (int
count; per camera 12 ints, right/up/forward/position rows, and the fov), /modeldata.bin (the bat
mesh as MatchScreen reads it) and /ml.bin (int count, then one UTF text per id)."""
import os, struct, zlib, math

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), 'src', 'main', 'resources')

def png(w, h, rgba=(0, 0, 0, 0)):
    row = b'\x00' + bytes(rgba) * w
    raw = row * h
    def chunk(t, d):
        c = struct.pack('>I', len(d)) + t + d
        return c + struct.pack('>I', zlib.crc32(t + d) & 0xffffffff)
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))

def utf(s):
    b = s.encode('utf-8')
    return struct.pack('>H', len(b)) + b

def sheet(name, sprites):
    """sprites: list of (name, frames, w, h); frames laid side by side, one sprite a row."""
    head = struct.pack('>i', len(sprites))
    width = max(f * w for _, f, w, _ in sprites)
    y = 0
    for sname, frames, w, h in sprites:
        head += utf(sname) + struct.pack('>h', frames)
        for i in range(frames):
            head += struct.pack('>hhhh', i * w, y, w, h)
        y += h
    write(name, head + png(width, y))

def write(name, data):
    with open(os.path.join(OUT, name.lstrip('/')), 'wb') as f:
        f.write(data)

def fx(v):
    return int(round(v * 65536))

os.makedirs(OUT, exist_ok=True)
# fonts: 96 glyphs (32..127)
sheet('/display-small.is', [('display-small', 96, 5, 7)])
sheet('/gamefont.is', [('gamefont', 96, 6, 8)])
# front end
sheet('/menubars.is', [('bar', 1, 128, 14), ('shadow', 1, 128, 4), ('shadowborder', 1, 128, 2)])
sheet('/paddle.is', [('paddle', 2, 12, 12)])
sheet('/menu.is', [('player-bar', 2, 40, 4), ('button', 1, 12, 12), ('button-icon', 7, 12, 12),
                   ('stick', 4, 12, 12), ('left-tri', 2, 6, 6), ('right-tri', 2, 6, 6), ('menuball', 1, 8, 8)])
sheet('/portraits.is', [('portrait', 15, 20, 20)])
sheet('/star.is', [('star', 4, 24, 24)])
for n, w, h in [('/menu-title.png', 128, 20), ('/gradient_overlay.png', 128, 128), ('/title.png', 100, 60),
                ('/plr1logo.png', 64, 32), ('/lockbig.png', 20, 20), ('/smash.png', 60, 20),
                ('/bg_0.png', 128, 128), ('/cutscene_0.png', 128, 128), ('/bg_water_0.png', 128, 32)]:
    write(n, png(w, h))
# match
sheet('/game.is', [('replay', 1, 16, 8), ('aim-on', 5, 6, 6), ('aim-off', 5, 6, 6), ('spin-left', 1, 6, 8),
                   ('spin-right', 1, 6, 8), ('spinbar', 2, 40, 6), ('powerbar', 2, 6, 40), ('impact', 8, 16, 16),
                   ('dust', 8, 12, 8)])
sheet('/volleystar.is', [('volleystar', 4, 24, 24)])
sheet('/balls.is', [('ball-white', 4, 6, 6)])
sheet('/fireballs.is', [('ball-fire', 4, 6, 6)])
sheet('/shadows.is', [('ball-shadow', 4, 6, 3)])
sheet('/butterfly.is', [('butterfly', 7, 8, 8)])

# cameras: 0 behind side 0 (y < 0) looking along +y, 1 behind side 1 looking along -y
def camera(sign):
    a = math.radians(25)
    fwd = (0, sign * math.cos(a), -math.sin(a))
    up = (0, sign * math.sin(a), math.cos(a))
    right = (sign, 0, 0)
    pos = (0, -sign * 300.0, 160.0)  # MatchScreen loads them scaled by 0.1
    fov = 256.0 * 55 / 360 / 1.32
    return b''.join(struct.pack('>i', fx(v)) for v in right + up + fwd + pos) + struct.pack('>i', fx(fov))
write('/cameras.bin', struct.pack('>i', 2) + camera(1) + camera(-1))

# bat: blade (primary, two triangles) and handle (secondary, one triangle), around the bat point
def shorts(vals):
    return struct.pack('>h', len(vals)) + bytes(v & 0xff for v in vals)
def verts(vs):
    return struct.pack('>h', len(vs)) + b''.join(struct.pack('>iii', fx(x), fx(y), fx(z)) for x, y, z in vs)
blade = [(-0.8, 0, -0.8), (0.8, 0, -0.8), (0.8, 0, 0.8), (-0.8, 0, 0.8)]
handle = [(-0.2, 0, -0.8), (0.2, 0, -0.8), (0, 0, -1.8)]
write('/modeldata.bin', shorts([0, 1, 2]) + shorts([0, 1, 2, 0, 2, 3]) + verts(handle) + verts(blade))

# text ids 0..199: placeholder text
texts = ['TEXT %d' % i for i in range(200)]
write('/ml.bin', struct.pack('>i', len(texts)) + b''.join(utf(t) for t in texts))
