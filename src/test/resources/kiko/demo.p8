pico-8 cartridge // http://www.pico-8.com
version 41
__lua__
function _init()
 cartdata("kiko_demo")
 best=dget(0)
 score=0
 x=60 y=60
 menuitem(1,"clear best",function() best=0 dset(0,0) end)
end
function _update()
 if (btn(0)) x-=2
 if (btn(1)) x+=2
 if (btn(2)) y-=2
 if (btn(3)) y+=2
 x=mid(0,x,120) y=mid(8,y,120)
 if btnp(4) then
  score+=1
  sfx(0)
  if score>best then best=score dset(0,best) end
 end
end
function _draw()
 cls(1)
 spr(1,x,y)
 print("score "..score,2,2,7)
 print("best "..best,70,2,10)
end
__gfx__
0000000000000000
000000000aaaaaa0
00000000aa0aa0aa
00000000aaaaaaaa
00000000aa0aa0aa
00000000aaa00aaa
000000000aaaaaa0
0000000000000000
__sfx__
000800001c35020350233502835000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000
