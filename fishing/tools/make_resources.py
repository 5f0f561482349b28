# Writes the placeholder resources of the fishing module (blank art, data tables in the formats
# their loaders read, /ml.bin, math.bin, cameras.bin). Run: python3 fishing/tools/make_resources.py
import struct, zlib, os, sys
R=os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources') + '/'
os.makedirs(R, exist_ok=True)
def png(path, w, h):
    raw=b''.join(b'\x00'+b'\x00\x00\x00\x00'*w for _ in range(h))
    def chunk(t,d): return struct.pack('>I',len(d))+t+d+struct.pack('>I',zlib.crc32(t+d)&0xffffffff)
    data=b'\x89PNG\r\n\x1a\n'+chunk(b'IHDR',struct.pack('>IIBBBBB',w,h,8,6,0,0,0))+chunk(b'IDAT',zlib.compress(raw,9))+chunk(b'IEND',b'')
    open(R+path,'wb').write(data)
def utf(s):
    b=s.encode('utf-8'); return struct.pack('>H',len(b))+b
# ---- ml.bin: short languages, short lines, (short, long name) per language, then every line per language
LINES=400
langs=[('en','ENGLISH'),('de','DEUTSCH')]
out=struct.pack('>hh',len(langs),LINES)
for s,l in langs: out+=utf(s)+utf(l)
for li,(s,l) in enumerate(langs):
    for i in range(LINES): out+=utf('%s %d'%(s.upper(),i))
open(R+'ml.bin','wb').write(out)
# ---- image sets: <name>.is.idx + <name>_00.png
def imageset(name, seqs, font=False):
    # seqs: list of (label, frames, w, h[, chars])
    flags=1 if font else 0
    out=struct.pack('>hbhh',0,flags,1,sum(q[1] for q in seqs))  # entries counts frame records
    x=0; maxh=1
    for seq in seqs:
        label,frames,w,h=seq[:4]
        out+=struct.pack('>h',frames)+utf(label)
        for f in range(frames):
            out+=struct.pack('>bb',0,0)+struct.pack('>hhhh',x,0,w,h)
            if font: out+=struct.pack('>h',ord(seq[4][f]))
            x+=w
        maxh=max(maxh,h)
    open(R+name+'.is.idx','wb').write(out)
    png(name+'_00.png',max(x,1),maxh)
chars=''.join(chr(c) for c in range(32,127))
imageset('smallfont',[('smallfont',len(chars),6,9,chars)],True)
imageset('mediumfont',[('mediumfont',len(chars),8,12,chars)],True)
imageset('gamefont',[('gamefont',len(chars),8,12,chars)],True)
imageset('menu',[('bar',8,240,24),('button-icon',8,16,16),('confetti-1',8,4,4),('confetti-2',8,4,4),('confetti-3',8,4,4),('confetti-4',8,4,4),('stick',8,8,40)])
imageset('game',[('down-arrow',8,16,16),('gameicon',8,32,32),('gauge-energy',8,12,80),('gauge-icon',8,24,100),('gauge-tension',8,12,80),('left-arrow',8,16,16),('lure-icon',8,24,24),('pausemenu',8,32,32),('reel',8,32,32),('right-arrow',8,16,16)])
imageset('shop',[('line-icon',8,24,24),('lure-icon',8,24,24),('reel-icon',8,24,24),('rod-icon',8,24,24),('shop-panel',8,60,40),('special-icon',8,24,24),('type-icon',8,24,24)])
imageset('map',[('fast-boat',64,16,16),('map-boat',64,16,16),('mid-boat',64,16,16),('pausemenu',8,32,32),('sonar',8,32,32)])
imageset('weigh',[('tank-fish',8,32,16),('tank-fish-big',8,48,24),('tank-fish-small',8,24,12),('tank-overlay',8,200,120),('weigh-in-bars',8,16,16),('weigh-in-numbers',11,10,14)])
fx=['ripple-big','ripple-small','splash-medium','splash-big-left','splash-big-right','fish-head-splash-big','fish-head-splash-mid','fish-head-splash-small','money-shot-small','money-shot-med','money-shot-large','money-shot-vlarge','bubble-small','bubble-medium','bubble-large']
imageset('effects',[(n,8,24,24) for n in fx])
for n,w,h in [('plr1logo',120,60),('title',360,640),('title-unbranded',360,640),('menu-title_00',300,80),('menu-title-unbranded_00',300,80),('menu-bg',360,640),('menu-bg_0',720,640),('menu-bg_1',720,200),
              ('lakemap',720,1280),('weigh-in',360,640),('shop',360,640),('billy-bob',120,160),('competition-screen',360,640),('boat_front',360,200),
              ('bg-scrolling-sky',720,200),('bg-scrolling-sky2',720,200),('bg-generic-water',720,300)]+[('bg_%d'%i,720,400) for i in range(6)]:
    png(n+'.png',w,h)
print('ok')
# ---- math.bin: sine (257 entries, 256 per turn) and asin tables, 16.16, angles 256 per turn
import math
sin=[int(round(math.sin(2*math.pi*i/256)*65536)) for i in range(257)]
lo=[int(round(math.asin(min(1,i*3/256))/(2*math.pi)*256*65536)) for i in range(65)]
hi=[int(round(math.asin(min(1,0.75+j/768))/(2*math.pi)*256*65536)) for j in range(194)]
open(R+'math.bin','wb').write(struct.pack('>h',len(sin))+b''.join(struct.pack('>i',v) for v in sin)+struct.pack('>hh',len(lo),len(hi))+b''.join(struct.pack('>i',v) for v in lo+hi))
# ---- binary CSV tables: short columns, short rows, (UTF heading, byte type) per column, then the columns
def table(name, cols, rows):
    out=struct.pack('>hh',len(cols),rows)
    for h,_ in cols: out+=utf(h)+struct.pack('>b',3)
    for h,vals in cols:
        assert len(vals)==rows,(name,h)
        out+=b''.join(struct.pack('>h',v) for v in vals)
    open(R+name,'wb').write(out)
# fish species rows: tiny, small, medium, large, huge, kempy
table('fishdata.bin',[('MinWeightLbs',[1,2,4,6,9,12]),('MaxWeightLbs',[2,4,6,9,12,15]),
    ('Lure1_Attract_Per',[60,50,40,30,20,10]),('Lure2_Attract_Per',[50,60,50,40,30,20]),('Lure3_Attract_Per',[40,50,60,50,40,30]),
    ('Lure4_Attract_Per',[30,40,50,60,50,40]),('Lure5_Attract_Per',[20,30,40,50,60,50]),
    ('StartStrength',[20,30,40,55,70,90]),('StrengthIncRate',[5,6,7,8,9,10]),('StrengthDecRate',[10,9,8,7,6,5])],6)
# fisher types Skill1..Skill10: rows 0-4 catch chance per weight class (percent), row 5 speed skill
table('fishermen.bin',[('Skill%d'%(k+1),[30-k,20,10+k,5+k//2,k//3,10*k]) for k in range(10)],6)
# shop items per category index 0-7
table('itemeffects.bin',[('RodTensionBonusPercent',[0,10,20,30,40,50,60,70]),('LineWeightLbs',[6,8,10,12,14,17,20,25]),('ReelSpeed',[10,12,14,16,18,20,22,24])],8)
# arcade levels
table('arcademode.bin',[('Location',[0,1,2,3,4]),('TimeSecs',[300,300,300,300,300]),('BonusPerPound',[2,2,3,3,4]),('PointsPerPound',[10,10,15,15,20]),
    ('TargetPounds',[10,15,20,25,30]),('RodEquiped',[0,1,2,3,4]),('ReelEquiped',[0,1,2,3,4]),('LineEquiped',[0,1,2,3,4]),('LureEquiped',[0,1,2,3,4]),
    ('TinyFish',[5,4,3,2,1]),('SmallFish',[4,4,3,3,2]),('MediumFish',[3,3,3,3,3]),('LargeFish',[1,2,2,3,3]),('HugeFish',[0,1,1,2,2]),('KempyFish',[0,0,0,0,1])],5)
# competitors: per competition and day, how many fishers of each of the 10 types; day sums 49, 29, 9 (+ the player = 50, 30, 10)
def split(n): base=[n//10]*10; base[0]+=n-sum(base); return base
table('competitors.bin',[('%d_Day%d'%(c+1,d+1),split([49,29,9][d])) for c in range(5) for d in range(3)],10)
# lake height map: byte cells-per-pixel scale, then a BitVector (int size, ints); all open water
cells=(720//8)*(1280//8)
open(R+'lakemap-heightmap.bin','wb').write(struct.pack('>b',8)+struct.pack('>i',cells)+b'\x00'*(4*((cells+31)//32)))
# cameras (lib Software3D): int count; per camera right (up x forward), up, forward, position (3 ints
# each, 16.16), FOV (1 << 24 a turn: half a radian) and two unused ints (offset, count)
def fp(v): return int(v*65536)
cam=[(-1,0,0),(0,0,1),(0,1,0),(0,-45,8)]
open(R+'cameras.bin','wb').write(struct.pack('>i',2)+b''.join(b''.join(struct.pack('>i',fp(v)) for vec in cam for v in vec)+struct.pack('>3i',1335088,0,0) for _ in range(2)))
