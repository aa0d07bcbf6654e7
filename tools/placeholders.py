#!/usr/bin/env python3
# Makes the blank placeholder art: every image is one flat colour, nothing drawn.
# Writes mw.png, company.png, intro0.png, intro1.png and the packed archive
# string.pac (names) + game.bin (PNG blobs) into src/main/resources/.
# Run from anywhere: python3 tools/placeholders.py
import os, struct, zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


def png(w, h, argb):
    """An RGBA PNG of w x h filled with the colour argb (0xAARRGGBB)."""
    a, r, g, b = (argb >> 24) & 255, (argb >> 16) & 255, (argb >> 8) & 255, argb & 255
    row = b'\0' + bytes([r, g, b, a]) * w
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    return (b'\x89PNG\r\n\x1a\n'
            + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(row * h, 9))
            + chunk(b'IEND', b''))


TERRAIN = {0: 0xFF7CB342, 2: 0xFFC8A165, 3: 0xFF8D6E63, 4: 0xFF4FC3F7, 5: 0xFF558B2F, 7: 0xFFA1887F}
OWNERS = [0xA0A0A0, 0x0065C6, 0xE80052, 0x009A31]


def building(kind, owner):
    """Village (8) in the owner's colour; castle (9) the same colour darkened to 70%."""
    c = OWNERS[owner]
    if kind == 9:
        c = sum(int(((c >> s) & 255) * 0.7) << s for s in (16, 8, 0))
    return 0xFF000000 | c


def tile_type(i):
    if i <= 3: return 0
    if i == 5: return 5
    if i in (4, 17) or 6 <= i <= 11: return 2
    if i in (18, 19): return 7
    if 12 <= i <= 16 or i == 20: return 4
    if i in (24, 25, 26, 30, 31, 32, 36, 37, 38): return 3
    return 4  # 21..23, 27..29, 33..35, 39


def tile_colour(i):
    if i >= 40:
        return building(8 + i % 2, (i - 40) // 2)
    return TERRAIN[tile_type(i)]


def archive():
    """(name, width, height, argb) for every image of the packed archive, in order."""
    imgs = []
    def add(prefix, n, w, h, colour):  # colour: an ARGB int, or a function of the frame index
        for i in range(n):
            imgs.append((prefix + str(i), w, h, colour(i) if callable(colour) else colour))
    add('chars', 12, 6, 7, 0xFFFFFFFF)
    add('lchars', 13, 8, 11, 0xFFFFFFFF)
    add('cursor', 6, 24, 24, lambda i: 0x80FFEB3B if i < 2 else 0x80FF1744 if i < 5 else 0x80BDBDBD)
    add('hit', 4, 24, 24, 0x80FFFFFF)
    add('strike', 4, 24, 24, 0x80FF6D00)
    add('portrait', 7, 40, 40, 0xFFD7CCC8)
    add('dust', 3, 8, 8, 0xC0BDB59A)
    add('levelup', 1, 24, 8, 0xFFFFD54F)
    add('pathend', 1, 12, 12, 0xFFE10052)
    add('compare', 1, 8, 32, 0xFF583207)
    add('range', 2, 24, 24, lambda i: [0x604060FF, 0x60FF3030][i])
    for s in range(16):
        side = [0xFF1E88E5, 0xFFE53935][s % 2] if s < 8 else 0xFFB71C1C if s < 12 else 0xFF0D47A1
        add('man%d_' % s, 6, 24, 24, lambda i, side=side: 0xFF9E9E9E if i == 5 else side)
    add('hud', 3, 8, 8, 0xFFFFFFFF)
    add('gold', 2, 10, 10, 0xFFFFC107)
    add('updown', 2, 5, 7, 0xFF00E676)
    add('arrow', 2, 10, 6, 0xFFFFFFFF)
    add('sidearrow', 2, 6, 10, 0xFFFFFFFF)
    add('bigcircle', 2, 28, 28, lambda i: [0xFF455A64, 0xFFFFB300][i])
    add('smallcircle', 2, 18, 18, lambda i: [0xFF455A64, 0xFFFFB300][i])
    add('softkey', 4, 24, 16, lambda i: [0xFF2E7D32, 0xFFC62828, 0xFF1565C0, 0xFF6A1B9A][i])
    add('border', 8, 5, 5, 0xFF8D6E63)
    add('item', 3, 16, 16, lambda i: [0xFFE91E63, 0xFF3F51B5, 0xFFFF9800][i])
    add('marker', 4, 6, 6, lambda i: [0xFF0065C6, 0xFFE80052, 0xFF009A31, 0xFF0041B2][i])
    add('menuart', 6, 40, 40, lambda i: (0xFF795548, 0xFF8E24AA, 0xFF00897B, 0xFF3949AB, 0xFFF4511E, 0xFF616161)[i])
    imgs.append(('logo', 240, 320, 0xFF3E2723))
    add('menuicon', 5, 20, 20, 0xFFFFF59D)
    add('action_icons', 9, 20, 20, 0xFFFFF59D)
    add('tile', 48, 24, 24, tile_colour)
    add('minitile', 16, 6, 6,
        lambda i: TERRAIN.get(i, 0xFF000000) if i < 8 else building(8 + i % 2, (i - 8) // 2))
    return imgs


def main():
    os.makedirs(OUT, exist_ok=True)
    def write(name, data):
        with open(os.path.join(OUT, name), 'wb') as f:
            f.write(data)
    write('mw.png', png(240, 320, 0xFF1A237E))
    write('company.png', png(240, 320, 0xFF263238))
    write('intro0.png', png(240, 120, 0xFF4E342E))
    write('intro1.png', png(240, 120, 0xFF37474F))
    imgs = archive()
    names = struct.pack('>i', len(imgs))
    blobs = b''
    for name, w, h, colour in imgs:
        raw = name.encode('utf-8')
        names += struct.pack('>H', len(raw)) + raw   # Java writeUTF (ASCII names)
        data = png(w, h, colour)
        blobs += struct.pack('>i', len(data)) + data
    write('string.pac', names)
    write('game.bin', blobs)
    print('%d images packed into string.pac + game.bin in %s' % (len(imgs), os.path.normpath(OUT)))


if __name__ == '__main__':
    main()
