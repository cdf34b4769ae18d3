#!/usr/bin/env python3
"""Writes the placeholder art and sound resources into src/main/resources (stdlib only).

Usage: python3 tools/gen_art.py
Fonts, sprites and the common image are BitmapFont blobs (file = blob, loaded with
new BitmapFont(bytes, 0)); sounds are silent 8 kHz 8-bit mono WAVs; /vs and /ve are 240x320 PNGs.
Blob layout: see BitmapFont.load(). Pixels use format 0x56F2 (runs of one palette index).
Every blob has 16 palettes of 20 colours: 0 transparent, 1 main colour of the palette, 2 its
shadow/edge, 3 a label colour readable on 1, 4..19 fixed colours FIX[0..15] (same in every palette).
"""
import os, struct, zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')

# 5x7 glyphs: 7 rows of 5 bits (bit 4 = left), as hex byte pairs.
FONT = {
    ' ': '00000000000000', '!': '04040404040004', '"': '0A0A0A00000000', '#': '0A0A1F0A1F0A0A',
    '$': '040F140E051E04', '%': '18190204081303', '&': '0C12140815120D', "'": '0C040800000000',
    '(': '02040808080402', ')': '08040202020408', '*': '0004150E150400', '+': '0004041F040400',
    ',': '000000000C0408', '-': '0000001F000000', '.': '00000000000C0C', '/': '00010204081000',
    '0': '0E11131519110E', '1': '040C040404040E', '2': '0E11010204081F',
    '3': '1F02040201110E', '4': '02060A121F0202', '5': '1F101E0101110E',
    '6': '0608101E11110E', '7': '1F010204080808', '8': '0E11110E11110E', '9': '0E11110F01020C',
    ':': '000C0C000C0C00', ';': '000C0C000C0408', '<': '02040810080402', '=': '00001F001F0000',
    '>': '08040201020408', '?': '0E110102040004', '@': '0E11010D15150E', 'A': '0E1111111F1111',
    'B': '1E11111E11111E', 'C': '0E11101010110E', 'D': '1C12111111121C',
    'E': '1F10101E10101F', 'F': '1F10101E101010', 'G': '0E11101711110F',
    'H': '1111111F111111', 'I': '0E04040404040E', 'J': '0702020202120C', 'K': '11121418141211',
    'L': '1010101010101F', 'M': '111B1515111111', 'N': '11111915131111', 'O': '0E11111111110E',
    'P': '1E11111E101010', 'Q': '0E11111115120D', 'R': '1E11111E141211', 'S': '0F10100E01011E',
    'T': '1F040404040404', 'U': '1111111111110E', 'V': '11111111110A04',
    'W': '1111111515150A', 'X': '11110A040A1111', 'Y': '1111110A040404',
    'Z': '1F01020408101F', '[': '0E08080808080E', '\\': '00100804020100', ']': '0E02020202020E',
    '_': '0000000000001F', '`': '08040200000000', '~': '00000815020000',
    '|': '04040404040404', '\u00a1': '04000404040404', '\u00bf': '0400040810110E',
    '\u00b0': '0C12120C000000', '\u00b1': '04041F0404001F', '\u00b7': '0000000C0C0000',
    '\u00d7': '00110A040A1100', '\u20ac': '06091C081C0906', '\u25a1': '1F11111111111F',
    '\u2191': '040E1504040404', '\u2193': '04040404150E04', '\u2190': '0004081F080400',
    '\u2192': '0004021F020400', '\u2713': '00000102141408',
    '\u25cf': '000E1F1F1F0E00', '\u25a0': '001F1F1F1F1F00', '\u25b2': '0004040E0E1F00', '\u2665': '000A1F1F0E0400',
    '\u25c6': '00040E1F0E0400', '\u263d': '060C1818180C06',                  # game 25 shapes (sprite 40)
    '\u0411': '1F10101E11111E', '\u0413': '1F101010101010', '\u0414': '060A0A0A0A1F11',
    '\u0416': '1515150E151515', '\u0417': '0E11010601110E', '\u041b': '07090909090911',
    '\u041f': '1F111111111111', '\u0424': '040E1515150E04', '\u0426': '12121212121F01',
    '\u0427': '1111110F010101', '\u0428': '1515151515151F', '\u0429': '15151515151F01',
    '\u042a': '1808080E09090E', '\u042e': '1215151D151512', '\u042b': '1111111D13131D',
    '\u042d': '0E11010701110E', '\u0419': '0A041113151911', '\u0418': '11111315191111',
    '\u042f': '0F11110F050911', '\u042c': '1010101E11111E',
}

# Character drawn for text set s (identity layout; see BitmapFont.measureText/drawTextFormatted).
LAT = 'AAAAAAACEEEEIIIIDNOOOOO\u00d7OUUUUUP\u00b0'      # sets 65..96 (192..223 - 127; 94 is drawn for U-umlaut, 96 for 186)
SYM = '\u00b0\u00b1231U\u00b6\u00b7,1Z>///'                   # sets 112..126 (176..190 - 64; 122 = z)
CYR = '\u0411\u0413\u0414\u0416\u0417\u041b\u041f\u0424\u0426\u0427\u0428\u0429\u042a\u042e\u042b\u042d\u0419\u0418\u042f\u042cAB\u20acHMOPTXYEEK'


def set_char(s):
    if s == 62: return '~'                 # '^' is the palette escape; '~' maps to 62
    if s == 63: return '\u00a1'
    if 1 <= s <= 64: return chr(s + 32)
    if 65 <= s <= 96: return LAT[s - 65]
    if 97 <= s <= 111: return chr(s - 32)
    if 112 <= s <= 126: return SYM[s - 112] if SYM[s - 112] in FONT else 'P'
    if 152 <= s <= 156: return ')B\u00bf\u25a1_'[s - 152]
    if 157 <= s <= 189: return CYR[s - 157]
    return '\u25a1'

# Text palette colours (fonts[0] tags: ^2 blue, ^3 magenta, ^4 yellow, ^5 orange, ^6 white, ^a red, ^c green).
TEXT_COL = [0x000000, 0x00E0FF, 0x4070FF, 0xFF50FF, 0xFFE020, 0xFF9020, 0xFFFFFF, 0xC0C0C0,
            0xFFFFA0, 0xFFB0D0, 0xFF3030, 0xC08040, 0x30E030, 0xA070FF, 0x00C0B0, 0x707070]
# Sprite palette colours (MiniGames.colorIndex: 0 red, 1 green, 2 blue, 3 yellow, 4 orange, 5 magenta); also FIX.
SPR_COL = [0xFF3030, 0x30C030, 0x3060FF, 0xFFE020, 0xFF9020, 0xE040E0, 0xFFFFFF, 0x30D0E0,
           0x909090, 0xFFA0C0, 0xA06030, 0x8050D0, 0x009090, 0xA0F0A0, 0x203070, 0x101010]
RED, GREEN, BLUE, YELLOW, ORANGE, MAGENTA, WHITE, CYAN, GREY, PINK, BROWN, PURPLE, TEAL, LGREEN, NAVY, BLACK = range(16)


def light(rgb): return ((rgb >> 16 & 255) * 3 + (rgb >> 8 & 255) * 6 + (rgb & 255)) / 10 > 140


def palettes(kind):
    out = []
    for k in range(16):
        c = TEXT_COL[k] if kind == 'text' else SPR_COL[kind[k] if type(kind) is list and k < len(kind) else k]
        if kind == 'text':
            edge = 0xFFFFFF if k == 0 else 0x000000
        else:
            edge = (c >> 16 & 255) * 45 // 100 << 16 | (c >> 8 & 255) * 45 // 100 << 8 | (c & 255) * 45 // 100
        lab = 0x000000 if light(c) else 0xFFFFFF
        out.append([0] + [0xFF000000 | v for v in [c, edge, lab] + SPR_COL])
    return out


def shape(text, scale):
    """Pixels (x, y) of a label in the 5x7 font, 6*scale px per character."""
    pts = set()
    for i, ch in enumerate(text):
        rows = FONT.get(ch, FONT['\u25a1'])
        for y in range(7):
            v = int(rows[2 * y:2 * y + 2], 16)
            for x in range(5):
                if v >> (4 - x) & 1:
                    for a in range(scale):
                        for b in range(scale):
                            pts.add((i * 6 * scale + x * scale + a, y * scale + b))
    return pts


def render(key):
    """Palette indices (row-major) for a glyph key."""
    if key[0] == 'sp':                      # space glyph: cell size, transparent
        return [0] * (key[1] * key[2])
    if key[0] == 't':                       # text glyph: letter at (0,1), shadow at +1,+1
        _, ch, s = key
        w, h = 6 * s, 7 * s + 3
        pts = {(x, y + 1) for x, y in shape(ch, s)}
        px = [0] * (w * h)
        for x, y in pts:
            if (x + 1, y + 1) not in pts: px[(y + 1) * w + x + 1] = 2
        for x, y in pts: px[y * w + x] = 1
        return px
    _, W, H, y0, h, st, lab, c = key        # box strip: rows y0..y0+h of a W x H box
    main, edge, labc = (1, 2, 3) if c is None else (4 + c, 4 + BLACK, 4 + (BLACK if light(SPR_COL[c]) else WHITE))
    px = [0] * (W * h)
    put = lambda x, y, v: 0 <= x < W and y0 <= y < y0 + h and px.__setitem__((y - y0) * W + x, v)
    if st == 'g':                           # the label's shape itself, with a shadow
        n = max(1, len(lab))
        s = max(1, min((W - 1) // (6 * n - 1), (H - 1) // 7))
        ox, oy = (W - 1 - (6 * n - 1) * s) // 2, (H - 1 - 7 * s) // 2
        pts = shape(lab, s)
        for x, y in pts: put(ox + x + 1, oy + y + 1, edge)
        for x, y in pts: put(ox + x, oy + y, main)
        return px
    bw = 2 if st == 'o' and W > 5 and H > 5 else 1
    inner, border = {'f': (main, edge), 'o': (0, main), 'd': (edge, main), 's': (main, main)}[st]
    for y in range(y0, y0 + h):
        for x in range(W):
            put(x, y, border if x < bw or y < bw or x >= W - bw or y >= H - bw else inner)
    if lab and st != 's':
        n = len(lab)
        s = min(4, (W - 2 * bw - 2) // (6 * n - 1), (H - 2 * bw - 2) // 7)
        if s >= 1:
            ox, oy = (W - (6 * n - 1) * s) // 2, (H - 7 * s) // 2
            for x, y in shape(lab, s): put(ox + x, oy + y, labc if st == 'f' else main)
    return px


def B(w, h, st='f', lab='', at='c', c=None):
    """One box as pieces: at 'c' = centred on the anchor, 'tl' = top-left, or (dx, dy)."""
    dx, dy = (-(w // 2), -(h // 2)) if at == 'c' else (0, 0) if at == 'tl' else at
    sh = max(1, min(h, 14336 // w, 255))
    return [(('b', w, h, y, min(sh, h - y), st, lab, c), dx, dy + y, 0) for y in range(0, h, sh)]


def G(w, h, lab, at='c', c=None): return B(w, h, 'g', lab, at, c)


def gsize(key):
    if key[0] == 'sp': return key[1], key[2]
    if key[0] == 't': return 6 * key[2], 7 * key[2] + 3
    return key[1], key[4]


def blob(sets, anims=(), text=0, kind='spr'):
    """sets: {set index: [(glyph key, dx, dy, flags)]}; text: scale of a 190-set text layout (0 = none);
    anims: [[(set, delay), ...], ...]."""
    glyphs, gidx, P, S, meta = [], {}, [], [], []

    def gi(key):
        if key not in gidx:
            gidx[key] = len(glyphs)
            glyphs.append(key)
        return gidx[key]

    def bbox(pcs):
        xs = [(dx, dx + gsize(k)[0]) for k, dx, dy, f in pcs]
        ys = [(dy, dy + gsize(k)[1]) for k, dx, dy, f in pcs]
        return (0, 0, min(255, max(b for a, b in xs) - min(a for a, b in xs)), min(255, max(b for a, b in ys) - min(a for a, b in ys)))

    def place(pcs):                         # appends the pieces contiguously; nests pieces whose offsets overflow s8
        recs = []
        for k, dx, dy, f in pcs:
            bx, by = max(-128, min(127, dx)), max(-128, min(127, dy))
            if (bx, by) == (dx, dy):
                recs.append((gi(k), dx, dy, f))
            else:
                recs.append((add([(k, dx - bx, dy - by, f)]), bx, by, 0x10))
        P.extend(recs)
        return (len(P) - len(recs), len(recs))

    def add(pcs):
        S.append(place(pcs)); meta.append(bbox(pcs))
        return len(S) - 1

    n = max([190 if text else 0] + [s + 1 for s in sets])
    S[:], meta[:] = [None] * n, [None] * n
    if text:
        cell = (6 * text, 7 * text + 3)
        gi(('sp',) + cell)                  # glyph 0: line height and space width
        P.extend([(0, 0, 0, 0)] + [(gi(('t', set_char(s), text)), 0, 0, 0) for s in range(1, 190)])
        S[:190] = [(s, 1) for s in range(190)]
        meta[:190] = [(0, 0) + cell] * 190
    for s in sorted(sets):
        if text and s == 0:                 # set 0 must keep piece 0 (numbers): piece 0 draws a nested set
            P[0] = (add(sets[0]), 0, 0, 0x10)
            meta[0] = bbox(sets[0])
        else:
            S[s] = place(sets[s]); meta[s] = bbox(sets[s])
    assert None not in S and len(glyphs) <= 256 and len(S) < 65536
    assert all(f & 0x10 == 0 or g < 256 for g, x, y, f in P) and all(c <= 255 for p, c in S)
    frames, A = [], []
    for an in anims:
        A.append((len(frames), len(an)))
        frames += [(s, d, 0, 0, 0) for s, d in an]
    assert all(s < len(S) and s < 256 for s, *_ in frames)
    u8, s8, u16 = (lambda v: struct.pack('<B', v)), (lambda v: struct.pack('<b', v)), (lambda v: struct.pack('<H', v))
    b = b'\0\0' + struct.pack('<I', 0)
    b += u16(len(glyphs)) + b''.join(u8(gsize(k)[0]) + u8(gsize(k)[1]) for k in glyphs)
    b += u16(len(P)) + b''.join(u8(g) + s8(x) + s8(y) + u8(f) for g, x, y, f in P)
    b += u16(len(S)) + b''.join(u8(c) + b'\0' + u16(p) for p, c in S)
    b += b''.join(bytes(m) for m in meta)
    b += u16(len(frames)) + b''.join(u8(s) + u8(d) + s8(x) + s8(y) + u8(f) for s, d, x, y, f in frames)
    b += u16(len(A)) + b''.join(u8(c) + b'\0' + u16(p) for p, c in A)
    pal = palettes(kind)
    b += u16(0x8888) + u8(16) + u8(len(pal[0])) + b''.join(struct.pack('<I', c) for p in pal for c in p)
    b += u16(0x56F2)
    total = 0
    for k in glyphs:
        w, h = gsize(k)
        px = render(k)
        assert len(px) == w * h <= 14336 and 0 < w < 256 and 0 < h < 256, k
        enc, i = bytearray(), 0
        while i < len(px):                  # header n <= 127: the next index repeated n times
            j = i
            while j < len(px) and j - i < 127 and px[j] == px[i]: j += 1
            enc += bytes((j - i, px[i]))
            i = j
        total += len(enc)
        b += u16(len(enc)) + bytes(enc)
    assert total <= 65535
    return b, (len(glyphs), len(S), len(A), total)


def sets_of(lst): return dict(enumerate(lst))


# ---- Fonts: resource id -> (scale, extra/overriding sets, anims). Slots: see ScreenFlow.loadingScreen. ----
BAR = lambda w: [(('b', w, 3, 0, 3, 's', '', None), 0, 2, 0)]          # fraction bar, text colour
STAR = {190 + i: B(*a) for i, a in enumerate([(7, 7, 'f', '', 'c', WHITE), (11, 11, 'f', '', 'c', YELLOW),
        (9, 9, 'f', '', 'c', YELLOW), (9, 9, 'f', '', 'c', CYAN), (11, 11, 'f', '', 'c', WHITE),
        (11, 11, 'f', '', 'c', CYAN), (3, 3, 's', '', 'c', WHITE), (2, 2, 's', '', 'c', YELLOW)])}
FONTS = {
    1: (1, {123: BAR(19), 124: BAR(30)}, ()),                           # fonts[0] main text
    2: (1, {2: G(10, 10, '\u2713', 'tl'), 4: G(9, 9, '\u2193'), 5: G(9, 9, '\u2191')}, ()),   # fonts[1]
    4: (1, dict([(0, B(56, 56, 'd'))] + [(3 + k, B(4 + 4 * k, 6, 's', '', (-24, 18), GREEN)) for k in range(11)]), ()),
    10: (2, {123: BAR(19), 124: BAR(30)}, ()),                          # fonts[3]
    9: (3, {}, ()), 8: (2, {}, ()), 6: (1, {}, ()), 5: (2, {}, ()), 7: (1, {}, ()), 11: (1, {}, ()),
    12: (1, {0: G(15, 15, '\u2191'), 1: G(15, 15, '\u2193'), 2: G(9, 9, '\u2192', (0, -4)), 3: G(9, 9, '\u2190', (-9, -4))}, ()),   # fonts[10]; side arrows point away from x
    14: (1, {}, ()), 16: (1, {}, ()), 17: (1, {}, ()),
    3: (1, STAR, [[(190, 1)], [(191, 2), (192, 2)], [(193, 1)], [(194, 1), (192, 1), (190, 1), (192, 1)],
                  [(195, 2), (192, 2)], [(196, 1), (197, 1)]]),            # fonts[14] star node anims 0..5
    18: (1, {0: B(16, 16, 'f', 'D', 'tl', YELLOW), 1: B(16, 16, 'f', 'N', 'tl', NAVY)}, ()),   # fonts[16]
    13: (2, {}, ()), 24: (2, {}, ()),                                   # sprites drawn as text
}

# ---- Sprites: resource id -> (list of sets, anims). Callers: ScreenFlow, Painter*, MiniGames. ----
KEYCOL = [BLUE, YELLOW, RED, CYAN, MAGENTA, GREEN, WHITE, BROWN, GREY]   # Painter.colorCode's colour modes: key id -> colour
TILES = [(2, 1), (2, 2), (3, 1), (3, 2), (3, 3), (4, 2), (4, 3), (4, 4), (5, 1), (5, 2), (5, 3), (7, 2), (9, 2), (10, 2)]  # Painter.gridLayouts[0]
# Game 25: sprite set Painter.valueFrames[value] shows the value; texts 256+value: shapes 0..8, digits 2..8 for 9..15.
PIECE40 = dict(zip([9, 10, 11, 12, 13, 14, 15, 16, 17, 4, 6, 2, 7, 8, 1, 0], '\u25cf\u25a0\u25b2*\u2665\u25c6+\u263d\u2191' + '2345678'))
SPR_PAL = {40: [RED, BLUE, GREEN, GREY]}                                 # Painter.colorPalettes columns (texts 272-274), kind 7 (285)
SPR_PAL[29] = [GREEN, RED, YELLOW]                                       # Painter.buildTagString: ladder piece palettes 0-2
SPRITES = {
    0: ([B(200, 100, lab='LOGO')], ()),
    47: ([B(240, 320, lab='TITLE', c=NAVY)], ()),
    48: ([B(24, 24)], ()),
    19: ([B(24, 24, at='tl') for i in range(16)], [[(2 * i, 4), (2 * i + 1, 4)] for i in range(8)]),
    20: ([B(24, 24, at='tl') for i in range(9)] + [B(38, 24, 'f', str(i + 1), 'tl', i) for i in range(5)]
         + [B(38, 24, 'f', '?', 'tl', MAGENTA), B(38, 24, 'f', 'A', 'tl', CYAN), B(38, 24, 'f', 'B', 'tl', PURPLE),
            B(30, 24, 'f', 'P', 'tl', PINK)] + [B(24, 24, at='tl') for i in range(12)] + [B(14, 16, 'f', 'L', 'tl', GREY)], ()),
    52: ([B(14, 122, 'o', '', (-6, -115), GREY), B(14, 122, 's', '', (-6, -115), RED),
          B(14, 38, 'o', '', (-6, -31), GREY), B(14, 38, 's', '', (-6, -31), RED)], ()),
    51: ([B(40, 40, 'f', str(i + 1), c=col) for i, col in enumerate([RED, YELLOW, GREEN])] + [B(220, 150, 'd', c=NAVY)], ()),
    49: ([B(24, 24, 'f', str(i + 1), c=YELLOW) for i in range(5)], ()),
    50: ([B(40, 40), B(40, 40, lab='*')], ()),
    29: ([B(8, 12, at=(-4, -6 - (i in (1, 4)) * 2), st='d' if i == 3 else 'f') for i in range(11)] + [B(4, 4, 's', at='c')],
         [[(0, 2), (1, 2)], [(2, 1)], [(2, 1)], [(3, 1)], [(2, 1)], [(4, 2), (5, 2)]]),
    30: ([B(2, 6, 's', '', (4, 0), BROWN), B(2, 6, 's', '', (4, 0), BROWN), B(10, 2, 's', '', (0, 2), BROWN),
          B(6, 2, 's', '', (4, 2), BROWN), B(6, 2, 's', '', (0, 2), BROWN)], [[(i, 1)] for i in range(5)]),
    25: ([B(17, 17, 'f', str(c // 4 + 1), ((-18, 1)[c % 2], (-18, 1)[c % 4 // 2]), (RED, GREEN, BLUE)[c // 4]) for c in range(12)]
         + [B(18, 18, 'f', ch, c=WHITE) for ch in 'X<='] + [B(39, 39, 'd', '?', c=GREY), B(45, 45, 'o', c=YELLOW),
            B(45, 45, 'o', c=WHITE), B(43, 43, 'o', c=GREY), B(45, 45, 'o', c=GREEN)], ()),
    54: ([B(20, 20, 'f', 'G', c=GREEN)] + [B(14, 14) for i in range(8)] + [B(14 - 2 * i, 14 - 2 * i) for i in range(6)]
         + [B(24, 24, 'f', '<', (0, -12), WHITE), B(24, 24, 'f', '>', (-24, -12), WHITE)], ()),
    37: ([sum([B(50, 50, at=(-50 + 50 * (p % 2), -50 + 50 * (p // 2))) for p in range(4)], []),
          sum([B(25, 50, at=(-50 + 25 * (p % 4), -50 + 50 * (p // 4))) for p in range(8)], []),
          sum([B(25, 25, at=(-50 + 25 * (p % 4), -50 + 25 * (p // 4))) for p in range(16)], [])], ()),
    38: ([B(132 // c, 132 // r, at='tl') for c, r in TILES], ()),
    39: ([sum([B(25, 100, at=(-50 + 25 * p, -50)) for p in range(4)], []),
          sum([B(12, 50, at=(-48 + 12 * (p % 8), -50 + 50 * (p // 8))) for p in range(16)], [])], ()),
    41: ([B(20, 20, 'f', str(i + 1), 'tl', WHITE) for i in range(9)] + [B(32, 6 + 25 * r, 'o', '', 'tl', WHITE) for r in range(1, 5)]
         + [B(56, 56, 'o', '', 'tl', GREY), B(20, 20, at='tl'), B(20, 20, at='tl')]
         + [G(16, 22, str(i), (-8, -11), WHITE) for i in range(10)] + [G(20, 20, ch, c=WHITE) for ch in '><=']
         + sum([[B(36, 10 + 25 * r, 'f', '', (-2, -2), YELLOW), B(36, 10 + 25 * r, 'o', '', (-2, -2), WHITE)] for r in range(1, 5)], []), ()),
    23: ([B(18, 18, 'o', a, (x - 9, y - 9), WHITE) for a, x, y in zip('\u2190\u2191\u2192\u2193', (-24, 0, 24, 0), (0, -24, 0, 24))]
         + [B(18, 18, 'f', a, (x - 9, y - 9), YELLOW) for a, x, y in zip('\u2190\u2191\u2192\u2193', (-24, 0, 24, 0), (0, -24, 0, 24))], ()),
    35: ([B(22, 22)], ()),
    36: ([B(64, 116, 'd', '', (-32, 0), NAVY), B(24, 4, 's', '', (-12, 12), BLACK), B(60, 112, 'f', '?', (-30, 2), GREY),
          B(60, 112, 'f', '?', (-30, 2), WHITE)], [[(2, 1)], [(2, 3), (3, 3)]]),
    32: ([B(3, 3, 's', c=WHITE), B(5, 5, 's', c=YELLOW)], ()),
    33: ([B(16, 16, 'o', c=YELLOW), B(14, 14, 'o', c=WHITE), B(6, 6, 's', c=YELLOW)], [[(0, 2), (1, 2)], [(2, 1)]]),
    26: ([B(26 + 2 * (i % 2), 26 + 2 * (i % 2), 'o', c=(WHITE, YELLOW)[i // 2 % 2]) for i in range(8)]
         + [B(24 - 6 * i, 24 - 6 * i, 'o', c=RED) for i in range(4)]
         + [B(20, 20, 'f', str(k + 1), c=KEYCOL[k]) for k in range(9)] * 2,
         [[(0, 1), (1, 1)], [(2, 1), (3, 1)] * 2, [(4, 1), (5, 1)], [(6, 1), (7, 1)] * 2, [(8 + i // 2, 1) for i in range(8)]]),
    27: ([B(30, 30, 'o')], [[(0, 1)] * n for n in (2, 4, 2, 4, 8)]),
    28: ([B(240, 40, 's', '', 'tl', NAVY)], ()),
    40: ([G(40, 40, PIECE40.get(s, '')) for s in range(18)], ()),
    34: ([B(34, 34, 'd', '', 'tl', GREY), B(34, 34, 'f', '', 'tl', YELLOW)], ()),
    53: ([B(220, 52, 'o', c=YELLOW), B(220, 52, 'o', c=WHITE), B(220, 52, 'd', c=GREY), B(220, 52, 'd', c=GREEN)], ()),
}


def wav():
    n = 800                                 # 0.1 s of silence at 8 kHz, 8-bit unsigned mono
    return (b'RIFF' + struct.pack('<I', 36 + n) + b'WAVEfmt ' + struct.pack('<IHHIIHH', 16, 1, 1, 8000, 8000, 1, 8)
            + b'data' + struct.pack('<I', n) + b'\x80' * n)


def png(bg, border, w=240, h=320):
    rows = b''.join(b'\0' + b''.join(struct.pack('>I', border if x < 2 or y < 2 or x >= w - 2 or y >= h - 2 else bg)[1:]
                                     for x in range(w)) for y in range(h))
    chunk = lambda t, d: struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d) & 0xFFFFFFFF)
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(rows, 9)) + chunk(b'IEND', b''))


def build():
    """{file name: bytes} and {id: (glyphs, sets, anims, pixel bytes)}."""
    files, info = {}, {}
    for rid, (scale, extra, anims) in FONTS.items():
        files[str(rid)], info[rid] = blob(extra, anims, scale, 'text')
    for rid, (lst, anims) in SPRITES.items():
        files[str(rid)], info[rid] = blob(sets_of(lst), anims, kind=SPR_PAL.get(rid, 'spr'))
    for rid in [22] + list(range(55, 75)):
        files[str(rid)] = wav()
    files['vs'], files['ve'] = png(0xE8F0FF, 0x305090), png(0xFFF4E0, 0x905030)
    return files, info


def main():
    os.makedirs(OUT, exist_ok=True)
    files, info = build()
    for name, data in sorted(files.items()):
        with open(os.path.join(OUT, name), 'wb') as f:
            f.write(data)
    for rid in sorted(info):
        print('%2d glyphs=%d sets=%d anims=%d pixelbytes=%d' % ((rid,) + info[rid]))
    print('%d files written to %s' % (len(files), os.path.normpath(OUT)))


if __name__ == '__main__':
    main()
