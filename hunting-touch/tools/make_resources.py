# Writes the placeholder resources of the hunting-touch module (blank art, data tables in the
# formats their loaders read, /ml.bin, math.bin, cameras.bin). Run:
# python3 hunting-touch/tools/make_resources.py
import struct, zlib, os, math
R=os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources') + '/'
os.makedirs(R, exist_ok=True)
def png(path, w, h, rgba=(0,0,0,0)):
    raw=b''.join(b'\x00'+bytes(rgba)*w for _ in range(h))
    def chunk(t,d): return struct.pack('>I',len(d))+t+d+struct.pack('>I',zlib.crc32(t+d)&0xffffffff)
    open(R+path,'wb').write(b'\x89PNG\r\n\x1a\n'+chunk(b'IHDR',struct.pack('>IIBBBBB',w,h,8,6,0,0,0))+chunk(b'IDAT',zlib.compress(raw,9))+chunk(b'IEND',b''))
def utf(s):
    b=s.encode('utf-8'); return struct.pack('>H',len(b))+b
# ml.bin (lib MultiLingual): short languages, short lines, (short, long name) per language, every line per language
LINES=260
langs=[('en','ENGLISH'),('de','DEUTSCH')]
out=struct.pack('>hh',len(langs),LINES)
for s,l in langs: out+=utf(s)+utf(l)
for s,l in langs:
    for i in range(LINES): out+=utf('%s %d'%(s.upper(),i))
open(R+'ml.bin','wb').write(out)
# image sets (lib ImageSet): <name>.idx + <base>_00.png; seqs: (label, frames, w, h[, chars])
def imageset(name, seqs, font=False):
    out=struct.pack('>hbhh',0,1 if font else 0,1,sum(q[1] for q in seqs))
    x=0; maxh=1
    for seq in seqs:
        label,frames,w,h=seq[:4]
        out+=struct.pack('>h',frames)+utf(label)
        for f in range(frames):
            out+=struct.pack('>bb',0,0)+struct.pack('>hhhh',x,0,w,h)
            if font: out+=struct.pack('>h',ord(seq[4][f]))
            x+=w
        maxh=max(maxh,h)
    open(R+name+'.idx','wb').write(out)
    png(name.split('.')[0]+'_00.png',max(x,1),maxh)
chars=''.join(chr(c) for c in range(32,127))
for n,w,h in [('titlefont',8,12),('bodyfont',6,9),('buttonfont',7,10)]: imageset(n+'.is',[(n,len(chars),w,h,chars)],True)
imageset('menu.is',[('button',2,200,24)])
imageset('menubar.is',[('menubar',1,240,8)])
imageset('practice.is',[('targetnear',2,40,40),('targetmid',2,24,24),('targetfar',2,12,12),('clay',4,12,6),('clay-shot',4,16,8)])
guns=['gun-rifle','gun-shotgun','gun-crossbow','gun-pistol','gun-m16']
hairs=['crosshair-rifle','crosshair-shotgun','crosshair-crossbow','crosshair-pistol','crosshair-m16']
imageset('game.is',[('AmmoIcon',5,12,12),('AnimalIcon',10,16,16),('WeaponIcon',5,24,24),('baitmid',1,16,16),('gameicon',5,32,32),
    ('pausemenu',1,32,32),('willy',1,60,80)]+[(g,3,120,80) for g in guns]+[(c,3,24,24) for c in hairs if c!='crosshair-m16']+[('crosshair-m16',3,24,24)])
imageset('plains.is',[('mid-near',4,64,48),('mid-mid',4,40,30),('mid-far',4,24,18)])
anims=['walk','shot','run-12fps','grazin-beginning','grazin-loop','startled','shot2','attack','attack-loop','hit-by-animal','grazin-end']
for a in ['deermid','bearfar','wolfmid','cougarmid','boarnear','duckfar','pheasantmid','eaglefar','stagmid','deernear','bearmid','boarmid','wolffar','cougarfar']:
    imageset(a+'.is',[(n,2,32,24) for n in anims])
for n,w,h in [('plr1logo',120,60),('plains-horizon',320,40),('plains-background',320,120),('plains-ground',320,40),('plains-foreground',320,60)]:
    png(n+'.png',w,h)
png('touch.png',240,176,(40,40,40,255))
# skeletons (BoneLookup): short bones, (UTF name, x, y, w, h), short animations, (UTF name, frames, ms)
bones=[('body',-16,-20,32,14),('head',10,-26,8,8),('neck',6,-22,6,6),('heart',-4,-18,8,8),('lungs',-10,-18,6,8),('antlers',10,-34,10,8),('front-right-leg',8,-6,4,6)]
for a in ['deer','bear','wolf','cougar','boar','duck','pheasant','eagle','stag']:
    out=struct.pack('>h',len(bones))+b''.join(utf(n)+struct.pack('>hhhh',x,y,w,h) for n,x,y,w,h in bones)
    out+=struct.pack('>h',len(anims))+b''.join(utf(n)+struct.pack('>hh',4,120) for n in anims)
    open(R+a+'.skl','wb').write(out)
# math.bin (lib FixedPoint): sine (257 entries, 256 per turn) and asin tables, 16.16
sin=[int(round(math.sin(2*math.pi*i/256)*65536)) for i in range(257)]
lo=[int(round(math.asin(min(1,i*3/256))/(2*math.pi)*256*65536)) for i in range(65)]
hi=[int(round(math.asin(min(1,0.75+j/768))/(2*math.pi)*256*65536)) for j in range(194)]
open(R+'math.bin','wb').write(struct.pack('>h',len(sin))+b''.join(struct.pack('>i',v) for v in sin)+struct.pack('>hh',len(lo),len(hi))+b''.join(struct.pack('>i',v) for v in lo+hi))
# binary CSV tables (lib CSVLoader): short columns, short rows, (UTF heading, byte type) per column, then column after column
def table(name, cols, rows):
    out=struct.pack('>hh',len(cols),rows)
    for h,t,_ in cols: out+=utf(h)+struct.pack('>b',t)
    for h,t,vals in cols:
        assert len(vals)==rows,(name,h)
        for v in vals: out+= utf(v) if t==1 else struct.pack('>b' if t==2 else '>h',v)
    open(R+name,'wb').write(out)
S,B,T=3,2,1
# weapons: rifle, shotgun, crossbow, pistol, M16 (slot 4: the bonus weapon)
table('weapons.bin',[('Damage',S,[100,60,120,40,50]),('Range',S,[80,30,60,30,70]),('Scatter',S,[0,8,0,2,3]),('NumSpawned',S,[1,6,1,1,1]),
    ('RateRPM',S,[60,40,30,120,600]),('ProjectileSpeed',S,[0,0,0,0,0]),('ClipSize',S,[5,2,1,8,30]),('MaxClips',S,[4,6,8,4,2]),
    ('ReloadTimeMillis',S,[1500,1500,1200,1000,1500]),('Auto',S,[0,0,0,0,1]),('Volume',S,[80,90,20,60,100]),
    ('CrosshairBobRadiusIdle',S,[4,4,4,4,4]),('CrosshairBobRadiusFiring',S,[12,16,8,10,20]),('GunGFX',T,guns),('CrosshairGFX',T,hairs),
    ('MuzzleOffsetX',S,[0,0,0,0,0]),('MuzzleOffsetY',S,[0,0,0,0,0]),('MaxMoveSpeed',S,[10,10,10,10,10]),('Acceleration',S,[2,2,2,2,2])],5)
# animals: deer, bear, wolf, cougar, boar, duck, deer, pheasant, eagle, stag
table('animals.bin',[(h,S,[v]*10) for h,v in [('WalkSpeedMin',2),('WalkSpeedMax',4),('WalkSpeedBase',3),('RunSpeedMin',8),('RunSpeedMax',12),('RunSpeedBase',10),('HealthMin',80),('HealthMax',120)]],10)
# arcade levels 1-6: location, time, wanted types with points and reward clips, unwanted types with penalties
table('arcademode.bin',[('Location',B,[0,1,2,3,4,5]),('TimeSecs',S,[120]*6),('KillType1',B,[0]*6),('KillType2',B,[2,2,2,4,4,4]),('KillType3',B,[10]*6),
    ('PointsPerKill1',S,[50]*6),('PointsPerKill2',S,[30]*6),('PointsPerKill3',S,[0]*6),('ClipsPerKill1',S,[1]*6),('ClipsPerKill2',S,[1]*6),('ClipsPerKill3',S,[0]*6),
    ('DontKillType1',B,[6]*6),('DontKillType2',B,[10]*6),('DontKillType3',B,[10]*6),('PenaltyPoints1',S,[100]*6),('PenaltyPoints2',S,[0]*6),('PenaltyPoints3',S,[0]*6)],6)
table('arcadepopulation.bin',[('Total',S,[5]*6)]+[('Type%d'%(k+1),B,[[0,2,6,4,1][k]]*6) for k in range(5)]+[('Chance%d'%(k+1),S,[[50,20,10,10,10][k]]*6) for k in range(5)]+[('Min%d'%(k+1),S,[[2,1,0,0,0][k]]*6) for k in range(5)],6)
# hit mask of the plains props: byte cell size, then a BitVector (int size, ints); all clear
open(R+'plains_00.bin','wb').write(struct.pack('>b',8)+struct.pack('>i',32*32)+b'\x00'*(4*32))
# cameras (CameraData): short count; per camera origin, up, axis, position (3 ints each, 16.16), fov, pitch, roll
def fp(v): return int(v*65536)
cam=[(0,0,0),(0,0,1),(0,1,0),(0,0,2)]
open(R+'cameras.bin','wb').write(struct.pack('>h',2)+b''.join(b''.join(struct.pack('>i',fp(v)) for vec in cam for v in vec)+struct.pack('>iii',fp(32),0,0) for _ in range(2)))
print('ok')
