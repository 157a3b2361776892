# Builds stubs/content, the sample content that stands in for what the real content server holds
# (config, channel, trigger, tracking and 360 scene XML plus placeholder media). Run from the repo
# root: python3 stubs/server/make_content.py  (needs ffmpeg for the movies).
import colorsys, os, struct, subprocess, sys, urllib.parse, zipfile, zlib

OUT = sys.argv[1] if len(sys.argv) > 1 else "stubs/content"
HOST = "http://localhost:8765"
VER = "arviewer/VER2"
D = os.path.join(OUT, VER)
_colours = iter(range(1000))


def enc(url):
	return urllib.parse.quote_plus(url, safe="")


def cdn(name):
	return enc(f"{HOST}/{VER}/{name}")


def write(path, data):
	os.makedirs(os.path.dirname(path), exist_ok=True)
	with open(path, "wb") as f:
		f.write(data if isinstance(data, bytes) else data.encode())


def colour():
	h = (next(_colours) * 0.618034) % 1.0
	return tuple(int(c * 255) for c in colorsys.hsv_to_rgb(h, 0.8, 0.9))


def png(name, w=64, h=48):
	def chunk(t, d):
		return struct.pack(">I", len(d)) + t + d + struct.pack(">I", zlib.crc32(t + d))
	row = b"\0" + bytes(colour()) * w
	data = b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0))
	data += chunk(b"IDAT", zlib.compress(row * h, 9)) + chunk(b"IEND", b"")
	write(os.path.join(D, name), data)


def mp4(name, seconds):
	c = "0x%02x%02x%02x" % colour()
	subprocess.run(["ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", f"color=c={c}:s=64x48:r=2",
		"-t", str(seconds), "-c:v", "libx264", "-preset", "veryslow", "-pix_fmt", "yuv420p",
		"-map_metadata", "-1", "-fflags", "+bitexact", "-flags", "+bitexact", "-movflags", "+faststart",
		"-an", os.path.join(D, name)], check=True)


def attrs(**a):
	return " ".join(f'{k}="{v}"' for k, v in a.items())


def xml(name, body):
	write(os.path.join(D, name), '<?xml version="1.0" encoding="UTF-8"?>\n' + body)


write(os.path.join(OUT, "arviewer/config.xml"), '<?xml version="1.0" encoding="UTF-8"?>\n<baseConfig ' + attrs(
	Version="VER2", CodeAppVersion="1.0.0", Transition="FALSE",
	ChannelFile="channels.xml", ChannelFileCDN=cdn("channels.xml"),
	AdRotorFile="adrotor.xml", AdRotorFileCDN=cdn("adrotor.xml"), useCDN="FALSE",
	PrimaryServer="localhost:8765", SecondaryServer="localhost:8765", ReportingServer="localhost:8765",
	ReportingURL="report?") + "/>\n")

xml("adrotor.xml", '<adRotorList MinDisplay="2" DisplayTime="1" FirstDisplay="0">\n'
	+ "".join(f'<adRotorItem adImage="ad{i}.png" adImageCDN="{cdn(f"ad{i}.png")}"/>\n' for i in (1, 2))
	+ "</adRotorList>\n")
for n in ("ad1.png", "ad2.png"):
	png(n)

NAMES = {1: ("One", "robot"), 2: ("Two", "tower")}
xml("channels.xml", '<channelList DefaultChannel="0">\n' + "".join("<channel " + attrs(
	channelId=c, channelThumbnail=f"ch{c}.png", channelThumbCDN=cdn(f"ch{c}.png"),
	fenberexFile=f"channel{c}.xml", fenberexFileCDN=cdn(f"channel{c}.xml"),
	channelName=f"Channel {NAMES[c][0]}", channelTitle=f"Sample channel {NAMES[c][0].lower()}",
	MOTC="Point the camera at a sample picture", showPreview="TRUE" if c == 1 else "FALSE") + "/>\n"
	for c in (1, 2)) + "</channelList>\n")

for c in (1, 2):
	png(f"ch{c}.png")
	model = NAMES[c][1]
	place = dict(posX=0, posY=0, posZ=0, scaleX="1.0", scaleY="1.0", scaleZ="1.0",
		rotateX="0.0", rotateY="0.0", rotateZ="0.0", imageX=64, imageY=48)
	flags = dict(loopMovie="FALSE", hasEndAction="FALSE", hasTouchAction="FALSE", hasAlpha="FALSE")
	trig = []
	for cos, t in enumerate((1, 2, 3, 7, 8), 1):
		a = dict(fenberexId=10 * c + t, contentId=100 * c + t, cosId=cos, fenberexType=t,
			fenberexImage=f"trigger{c}{t}.png", fenberexImageCDN=cdn(f"trigger{c}{t}.png"))
		a.update(flags)
		if t == 1:
			a.update(overlayLocal=f"movie{c}1.mp4", overlayRemoteCDN=cdn(f"movie{c}1.mp4"), hasEndAction="TRUE",
				triggaredURL=enc(f"{HOST}/pages/offer.html"), experienceName=f"Movie {c}")
		elif t == 2:
			a.update(overlayLocal=f"image{c}2.png", overlayRemoteCDN=cdn(f"image{c}2.png"), hasTouchAction="TRUE",
				triggaredURL=enc(f"{HOST}/files/brochure.pdf"), experienceName=f"Picture {c}")
		elif t == 3:
			a.update(overlayLocal=f"{model}.zip", overlayRemoteCDN=cdn(f"{model}.zip"), hasAlpha="TRUE",
				experienceName=f"Model {model}")
		elif t == 7:
			a.update(sceneFile=f"scene{c}.xml", sceneFileCDN=cdn(f"scene{c}.xml"), experienceName=f"Scene {c}")
		else:
			a.update(overlayRemoteCDN=cdn(f"stream{c}8.mp4"), experienceName=f"Stream {c}")
		a.update(place)
		if t == 3:
			a.update(scaleX="2.0", scaleY="2.0", scaleZ="2.0", rotateX="1.5708", rotateY="0.0", rotateZ="0.0",
				animateFps=25, animations="wave,jump,spin", autoAnimate="TRUE", animationLoop="FALSE")
		trig.append(a)
		png(f"trigger{c}{t}.png")
	xml(f"channel{c}.xml", f'<fenberexView trackingFile="tracking{c}.xml" trackingFileCDN="{cdn(f"tracking{c}.xml")}">\n'
		+ "".join(f"<fenberex {attrs(**a)}/>\n" for a in trig) + "</fenberexView>\n")
	xml(f"tracking{c}.xml", '<TrackingData type="Images">\n'
		+ "".join(f'<COS id="{a["cosId"]}" image="{a["fenberexImage"]}"/>\n' for a in trig) + "</TrackingData>\n")
	png(f"image{c}2.png")
	mp4(f"movie{c}1.mp4", 3)
	mp4(f"stream{c}8.mp4", 3)
	with zipfile.ZipFile(os.path.join(D, f"{model}.zip"), "w", zipfile.ZIP_DEFLATED) as z:
		z.writestr(zipfile.ZipInfo(f"{model}.md2", (2020, 1, 1, 0, 0, 0)), f"placeholder model {model}\n")

# Hotspots: (type, inTime, outTime, degrees, x, z, algorithm, moveRate, moveRate2, size, extra)
SPOTS = [
	(1, 1, 4, 0, 0, 0, 0, "0.0", "0.0", 3, dict(urlToPlay=cdn("clip.mp4"))),
	(2, 3, 7, 45, 10, 0, 1, "5.0", "0.0", 4, dict(urlToPlay=enc(f"{HOST}/pages/info.html"))),
	(3, 5, 9, 90, 0, 5, 2, "2.0", "1.0", 2, dict(fileToPlay="hsmovie.mp4", fileToPlayCDN=cdn("hsmovie.mp4"))),
	(5, 7, 11, 135, -10, 0, 3, "3.0", "2.0", 5, dict(fileToPlay="still.png", fileToPlayCDN=cdn("still.png"))),
	(13, 9, 13, 180, 0, -5, 4, "4.0", "10.0", 1, dict(goToTime=3)),
	(14, 11, 15, 225, 5, 5, 0, "0.0", "0.0", 3, dict(urlToPlay=enc(f"{HOST}/pages/offer.html"))),
	(7, 13, 18, 270, 0, 0, 1, "2.5", "0.0", 4, {}),
	(12, 15, 19, 315, 0, 0, 0, "0.0", "0.0", 4, {}),
]
for i in range(1, len(SPOTS) + 1):
	png(f"hs{i}.png", 32, 32)
png("still.png")
for c in (1, 2):
	hs = ""
	for i, (t, tin, tout, deg, x, z, alg, m1, m2, size, extra) in enumerate(SPOTS, 1):
		shift = 0 if c == 1 else 1
		hs += "<hotSpot " + attrs(hotSpotId=10 * (c - 1) + i, file=f"hs{i}.png", fileCDN=cdn(f"hs{i}.png"),
			inTime=tin + shift, outTime=tout + shift, type=t, degrees=(deg + 30 * shift) % 360, x=x, z=z,
			algorithm=alg, moveRate=m1, moveRate2=m2, size=size, **extra) + "/>\n"
	xml(f"scene{c}.xml", "<scenes>\n<scene " + attrs(id=1, file=f"scene{c}hi.mp4", sceneURL=cdn(f"scene{c}hi.mp4"),
		fileLoRes=f"scene{c}lo.mp4", sceneLoResURL=cdn(f"scene{c}lo.mp4"), type=1, fieldOfView=90,
		sizeOfFile=1, sizeOfLoResFile=1) + ">\n" + hs + "</scene>\n</scenes>\n")
	mp4(f"scene{c}hi.mp4", 20)
	mp4(f"scene{c}lo.mp4", 20)
mp4("clip.mp4", 3)
mp4("hsmovie.mp4", 3)

PAGE = '<!DOCTYPE html>\n<html><head><meta charset="utf-8"><title>{0}</title></head><body><h1>{0}</h1><p>{1}</p></body></html>\n'
write(os.path.join(OUT, "pages/offer.html"), PAGE.format("Sample offer", "A placeholder page opened when a sample movie ends."))
write(os.path.join(OUT, "pages/info.html"), PAGE.format("Sample information", "A placeholder page opened from a 360 hotspot."))
write(os.path.join(OUT, "help/help.html"), PAGE.format("Help", "Choose a channel, then point the camera at one of its "
	"pictures. Movies, pictures and models appear on top of it; some open a page or a 360 scene when touched or when they end.</p>"
	"<p>Settings lets you pick the 360 quality and offline use."))
write(os.path.join(OUT, "files/brochure.pdf"), b"%PDF-1.1\n% placeholder brochure\n%%EOF\n")
