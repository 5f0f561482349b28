# Writes the placeholder resources of the poker module (blank art, placeholder text PAKs).
# Run from the repository root: python3 poker/tools/gen_resources.py
import struct, zlib, os
import sys
R=sys.argv[1] if len(sys.argv) > 1 else 'poker/src/main/resources/'
def png(name,w,h):
    raw=b''.join(b'\x00'+b'\x00\x00\x00\x00'*w for _ in range(h))
    def ch(t,d): return struct.pack('>I',len(d))+t+d+struct.pack('>I',zlib.crc32(t+d)&0xffffffff)
    open(R+name,'wb').write(b'\x89PNG\r\n\x1a\n'+ch(b'IHDR',struct.pack('>IIBBBBB',w,h,8,6,0,0,0))+ch(b'IDAT',zlib.compress(raw,9))+ch(b'IEND',b''))
def utf(s): b=s.encode(); return struct.pack('>H',len(b))+b
def idx(base, sprites, fw, fh):
    # sprites: list of (name, frames); plain frames (flags 0) of fw x fh from image base_00.png
    total=sum(n for _,n in sprites)
    d=struct.pack('>hbhh',0,0,1,total)
    for name,n in sprites:
        d+=struct.pack('>h',n)+utf(name)
        for i in range(n):
            d+=struct.pack('>bb',0,0)+struct.pack('>hhhh',0,0,fw,fh)
    open(R+base+'.is.idx','wb').write(d)
    png(base+'_00.png',fw,fh)
def frm(base, nseq, nframes):
    # every sequence has 13 elements (the card sheet indexes its sequences by card value)
    d=struct.pack('>hh',nseq,0)
    for i in range(nseq):
        d+=struct.pack('>BB',13,0)+b''.join(struct.pack('>Bbb',(i+k)%nframes,0,0) for k in range(13))
    open(R+base+'.is.frm','wb').write(d)
def le(n): return struct.pack('<i',n)
def pak(name, entries):
    d=le(0)
    for e in entries: d+=le(len(e))+e
    open(R+name,'wb').write(d)
def strings(prefix,count):
    return le(0)+b''.join((prefix+str(i)+'|').encode() for i in range(count))
for f in ('pmfont01','pmfont02'):
    idx(f,[(f,224)],8,12)
idx('hud-misc',[('dealer',4),('hand',4)],16,16)
for b,w,h in (('cards',24,32),('uielements',32,24),('sprsplats',32,32),('dealingcards',24,32)):
    idx(b,[(b,64)],w,h); frm(b,64,64)
for lang in ('','ES','FR','IT','DE'):
    pak('R2%s.PAK'%lang,[strings('TEXT '+lang+' ',500),strings('HAND ',369)])
pak('R8.PAK',[strings('SAY ',600)])
for lang in ('ES','FR','IT','DE'):
    pak('R8%s.PAK'%lang,[strings('SAY '+lang+' ',600)])
pak('R7.PAK',[strings('FIRST',76),strings('LAST',76)])
for n,w,h in (('ttl_playerone.png',320,180),('splash_screen.png',320,180),('menu_screen.png',640,360),('pc_male.png',96,128),('pc_female.png',96,128)):
    png(n,w,h)
for t in ('up','down','left','right','select','softkey','hash','star'):
    png('touch_%s.png'%t,32,32)

# the computer players' figure: a one-frame "brush" sprite and a one-frame animation per action
idx('suitluke',[('brush',1)],32,48)
names=["playing","fold","check","bet","talk","victory","defeat","look left","look right","peek","drink/tell"]
b=utf('suitluke')+utf('suitluke.txt')+struct.pack('>b',len(names))
for n in names:
    b+=utf(n)+struct.pack('>h',1)+struct.pack('>b',1)+struct.pack('>h',0)+struct.pack('>b',0)+struct.pack('>bb',10,0)
b+=struct.pack('>h',1)+struct.pack('>bhhh',0,0,0,0)
open(R+'suitluke.bin','wb').write(b)
open(R+'suitluke.txt','w').write('1\nroot:0\n')
