#!/usr/bin/env python3
"""Writes src/main/resources/levels.dat, mazes.dat and constellations.dat (stdlib only).

levels.dat: big-endian tables at the offsets the Painter*.java readers use; gaps are zero.
Level L runs 0..99 (t = L/99, easy to hard). Key tables hold 1..N so that entry i is key i+1.
mazes.dat: tilt mazes checked by a BFS over the MiniGames.updateMaze slide rule.
constellations.dat: star paths for game 22, checked against the cursor search of Painter's star path game.
Run from the repository root: python3 tools/gen_levels.py
"""
import os, random, struct
from collections import deque

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')
rng = random.Random(20240601)


def lerp(a, b, t):
    return int(a + (b - a) * t + 0.5)


def steps(L, pairs):  # pairs: [(from_level, value)...] ascending
    v = pairs[0][1]
    for lv, val in pairs:
        if L >= lv:
            v = val
    return v


# ---------------------------------------------------------------- levels.dat
data = bytearray(13469)


def put(off, vals, fmt='b'):
    size = struct.calcsize('>' + fmt)
    for i, v in enumerate(vals):
        struct.pack_into('>' + fmt, data, off + i * size, v)


def table(off, n, f, fmt='b'):
    # f(i, t): i is the level (direct tables) or the key index (key i+1), t = i/(n-1) from 0 to 1
    vals = [f(i, i / (n - 1)) for i in range(n)]
    put(off, vals, fmt)
    return vals


keys = lambda n: [i + 1 for i in range(n)]

# game 24, jumping targets (step = level*98/100+1, interpolated over keys 1..98)
put(0, keys(98))
table(98, 98, lambda i, t: lerp(2, 6, t))        # targets (<=9, colour modes cap 5)
table(196, 98, lambda i, t: lerp(0, 15, t))      # horizontal speed
mind = table(294, 98, lambda i, t: lerp(30, 8, t))  # min launch offset
maxd = table(392, 98, lambda i, t: lerp(60, 45, t))  # max launch offset (<130)
table(490, 98, lambda i, t: lerp(100, 110, t), 'h')  # deceleration (<<16)
table(686, 98, lambda i, t: lerp(1, 20, t), 'h')     # extra deceleration modulus, >=1
# game 16, symbol rows (keys 1..100)
put(1666, keys(100))
slen = table(1766, 100, lambda L, t: steps(L, [(0, 2), (30, 3), (70, 4)]))
hint = table(1866, 100, lambda L, t: 1 if L >= 40 else 0)
assert all(h == 0 or n >= 3 for h, n in zip(hint, slen))  # hint with 2 rows loops forever
table(1966, 100, lambda L, t: 3 if L < 50 else 4)
table(2066, 100, lambda L, t: steps(L, [(0, 1), (25, 2), (60, 3)]))
# game 22, star path (keys 1..99; path length = 1 + edges)
put(2166, keys(99))
edges = table(2265, 99, lambda i, t: lerp(3, 10, t))
todo = table(2364, 99, lambda i, t: lerp(2, 7, t))
assert all(1 <= d < e for d, e in zip(todo, edges))
table(2463, 99, lambda i, t: lerp(0, 6, t))      # decoy stars
# game 20, expressions in value order (direct [level])
lo = table(2662, 100, lambda L, t: lerp(1, 10, t))
hi = table(2762, 100, lambda L, t: lerp(10, 99, t), 'h')
table(2962, 100, lambda L, t: steps(L, [(0, 0), (25, 1), (50, 2), (75, 3)]))
table(3062, 100, lambda L, t: lerp(3, 1, t))     # max gap of a close pair
# min gap; mode 0 never widens the range when hi-lo >= 10*minStep-3
table(3162, 100, lambda L, t: max(1, min(lerp(4, 2, t), (hi[L] - lo[L] + 3) // 10)))
ops = [(0, [0, 0, 1, 1]), (10, [0, 1, 1, 2]), (20, [1, 1, 2, 2]), (30, [1, 2, 2, 3]), (40, [1, 2, 3, 4]),
       (50, [2, 3, 4, 5]), (60, [3, 4, 5, 6]), (70, [4, 5, 6, 7]), (80, [5, 6, 7, 8]), (90, [6, 7, 8, 9])]
for k in range(4):
    table(3262 + 100 * k, 100, lambda L, t: steps(L, ops)[k])
table(3662, 100, lambda L, t: 1 if L >= 70 else 0)
# game 19, digit-sum chain (direct)
put(4162, keys(100))                               # read and discarded
table(4262, 100, lambda L, t: 2 if L < 40 else 3)  # chain length, values[4]
table(4362, 100, lambda L, t: 1 if L >= 60 else 0)
table(4462, 100, lambda L, t: steps(L, [(0, 1), (30, 2), (70, 3)]))  # digits per code
table(4562, 100, lambda L, t: 1)                   # lowest digit >= 1
table(4662, 100, lambda L, t: lerp(6, 9, t))       # highest digit <= 9, >= low+5
# game 29, polygon band (direct; 4762 is read and discarded)
size = [lerp(16, 6, L / 99) for L in range(100)]
table(4862, 100, lambda L, t: lerp(1, 4, t))       # B radius step
table(4962, 100, lambda L, t: max(3, size[L] - 5))  # min thickness
table(5062, 100, lambda L, t: size[L] + 5)          # max thickness
table(5162, 100, lambda L, t: size[L])              # start thickness
table(5262, 100, lambda L, t: 1 if L >= 50 else 0)  # thickness step
table(5362, 100, lambda L, t: lerp(0, 8, t))        # degrees per frame
table(5462, 100, lambda L, t: steps(L, [(0, 0), (40, 1), (80, 2)]))
table(5562, 100, lambda L, t: 1 if L >= 70 else 0)
table(5662, 100, lambda L, t: 1 if L >= 85 else 0)
table(5762, 100, lambda L, t: lerp(1, 4, t))        # sides 3..v+2, >= 1
# game 18, fractions (keys 1..99)
put(7062, keys(99))
table(7161, 99, lambda i, t: steps(i, [(0, 1), (33, 2), (66, 3)]))  # layout groups 1..3
table(7260, 99, lambda i, t: lerp(4, 20, t))
table(7359, 99, lambda i, t: lerp(2, 5, t))
opts = table(7458, 99, lambda i, t: lerp(3, 5, t))
fa = table(7557, 99, lambda i, t: lerp(0, 2, t))
fb = table(7656, 99, lambda i, t: lerp(0, 2, t))
assert all(a + b <= e - 1 for a, b, e in zip(fa, fb, opts))
# game 26, flashed cells (direct). Every byte table stays in 1..4, valid for any of its 3 roles.
table(7755, 100, lambda L, t: lerp(1, 4, t))       # patterns (<= 15)
table(7855, 100, lambda L, t: lerp(2, 4, t))       # columns
table(7955, 100, lambda L, t: lerp(2, 4, t))       # rows
table(8055, 100, lambda L, t: lerp(1200, 600, t), 'h')  # ms lit
# game 28, code (12 keys 1,10,..,100)
put(8255, [1 + 9 * i for i in range(12)])
table(8267, 12, lambda i, t: lerp(3, 8, t))        # digits 1..8
table(8279, 12, lambda i, t: lerp(4000, 2500, t), 'i')  # ms shown
table(8327, 12, lambda i, t: lerp(0, 60, t))       # % chance of * or #
# game 23 (word round assumed, keys 1..100)
put(8689, keys(100))
table(8789, 100, lambda L, t: lerp(3, 8, t))       # hint words, >= 3
table(8889, 100, lambda L, t: lerp(3, 5, t))       # choices
table(8989, 100, lambda L, t: 1 if L < 50 else 0)  # wordMode (1 needs B+C+1 words in range)
table(9089, 100, lambda L, t: lerp(60, 40, t))     # 0.1 s
table(9189, 100, lambda L, t: 3)                   # min word length
table(9289, 100, lambda L, t: lerp(5, 8, t))       # max word length
# game 27, digit rows (keys 1..100)
put(9389, keys(100))
table(9489, 100, lambda L, t: lerp(3, 7, t))
table(9589, 100, lambda L, t: 2 if L < 50 else 1)  # >= 1
# game 25, board tally (direct)
H = [1 if L >= 60 else 0 for L in range(100)]
table(9789, 100, lambda L, t: lerp(3, 12, t))      # pieces <= 16
table(9889, 100, lambda L, t: steps(L, [(0, 1), (10, 2), (60, 3)]))


def question(L):
    q = 1 if L < 10 else [1, 3][L % 2] if L < 30 else [1, 2, 3, 4][L % 4]
    return 4 if q == 3 and H[L] else q  # colour tally with grey pieces may find no colour


table(9989, 100, lambda L, t: question(L))
table(10089, 100, lambda L, t: 1)                  # type 0 always allowed
table(10189, 100, lambda L, t: 1 if L >= 10 else 0)
for off, start in ((10589, 20), (10689, 40), (10789, 50), (10889, 70), (11089, 75), (11189, 85)):
    table(off, 100, lambda L, t: 1 if L >= start else 0)
put(10989, H)
# game 15, ladder (keys 1..98)
put(11289, keys(98))
table(11387, 98, lambda i, t: lerp(3, 8, t))       # columns 3..8
table(11485, 98, lambda i, t: lerp(1, 5, t))
table(11583, 98, lambda i, t: lerp(0, 4, t))
# game 21, counting items (round = lvl*99/100+1, keys 1..99)
put(12281, keys(99))
waves = table(12380, 99, lambda i, t: lerp(1, 4, t))  # min waves
table(12479, 99, lambda i, t: min(6, waves[i] + 1))  # max waves (<= 6)
table(12578, 99, lambda i, t: lerp(1, 3, t))
table(12677, 99, lambda i, t: lerp(3, 8, t))       # <= 10
table(12776, 99, lambda i, t: lerp(0, 4, t))       # colours - 1
table(13172, 99, lambda i, t: lerp(400, 100, t), 'h')
table(13370, 99, lambda i, t: lerp(6, 14, t))      # >= 1

# ---------------------------------------------------------------- mazes.dat
# Directions as in MiniGames.updateMaze: 0 y+1, 1 x-1, 2 y-1, 3 x+1; a turn moves the index by +-1.


def slide(m, x, y, d):
    W, H_, top, left, goal = m
    while (x, y) != goal:
        if d == 0 and y < H_ - 1 and not top[x][y + 1]: y += 1
        elif d == 1 and x > 0 and not left[x][y]: x -= 1
        elif d == 2 and y > 0 and not top[x][y]: y -= 1
        elif d == 3 and x < W - 1 and not left[x + 1][y]: x += 1
        else: break
    return x, y


def solve(m, start):
    # Minimum turns from the first fall (direction 0), or -1 if some state the ball can reach
    # (also when a key is pressed before that fall) can no longer reach the goal.
    goal, nxt = m[4], {}
    firsts = [(slide(m, start[0], start[1], d), d) for d in (0, 1, 3)]
    todo = [s for s in firsts if s[0] != goal]
    while todo:
        s = todo.pop()
        if s in nxt:
            continue
        nxt[s] = [(slide(m, s[0][0], s[0][1], nd), nd) for nd in ((s[1] + 1) % 4, (s[1] + 3) % 4)]
        todo += [n for n in nxt[s] if n[0] != goal]
    good, changed = set(), True
    while changed:
        changed = False
        for s, ns in nxt.items():
            if s not in good and any(n[0] == goal or n in good for n in ns):
                good.add(s); changed = True
    if len(good) < len(nxt) or firsts[0][0] == goal:
        return -1
    dist, q = {firsts[0]: 0}, deque([firsts[0]])
    while q:
        s = q.popleft()
        for n in nxt[s]:
            if n[0] == goal:
                return dist[s] + 1
            if n not in dist:
                dist[n] = dist[s] + 1; q.append(n)


def make_maze(W, lo_moves, hi_moves):
    n = W - 1  # playable cells; the last column and row are the border
    while True:
        top = [[False] * W for _ in range(W)]
        left = [[False] * W for _ in range(W)]
        for x in range(W):
            for y in range(W):
                if x < n and y < n:
                    top[x][y] = y == 0 or rng.random() < 0.22
                    left[x][y] = x == 0 or rng.random() < 0.22
                elif y == n and x < n:
                    top[x][y] = True
                elif x == n and y < n:
                    left[x][y] = True
        cells = [(x, y) for x in range(n) for y in range(n)]
        start, goal = rng.sample(cells, 2)
        m = (W, W, top, left, goal)
        k = solve(m, start)
        if lo_moves <= k <= hi_moves:
            rows = ''.join('+-|.'[(0 if top[x][y] and left[x][y] else 1 if top[x][y] else 2 if left[x][y] else 3)]
                           for y in range(W) for x in range(W))
            return k, bytes([W * W + 6, W, W]) + rows.encode('ascii') + bytes([start[0], start[1], goal[0], goal[1]])


mazes = []
for W, a, b in ((5, 3, 4), (6, 4, 6), (7, 5, 6), (7, 7, 9)):  # W 8 would reach the timer bar and the arrows
    mazes += sorted((make_maze(W, a, b) for _ in range(25)), key=lambda r: r[0])  # maze index = level 0..99

# ---------------------------------------------------------------- constellations.dat
NAMES = ['Kite', 'Arrow', 'Heron', 'Anchor', 'Lantern', 'Crown', 'Harp', 'Comet', 'Sail', 'Falcon', 'Key', 'Tower',
         'Lyre', 'Wolf', 'Bridge', 'Serpent', 'Plough', 'Fox', 'Owl', 'Ladder', 'Beacon', 'Spindle', 'Raven', 'Chalice',
         'Stag', 'Dolphin', 'Hammer', 'Bell', 'Compass', 'Otter', 'Sickle', 'Shield', 'Kettle', 'Lynx', 'Flute', 'Wheel']


def near(a, candidates, cur, last, locked_adj, mode, metric):
    best, bd = -1, None
    for c in candidates:
        if c == last or c in locked_adj:
            continue
        (cx, cy), (ux, uy) = a[c], a[cur]
        ok = {0: c < cur and cx < ux, 1: c > cur and cx > ux, 2: cy < uy, 3: cy > uy}[mode[1]]
        if not ok:
            continue
        if mode[0] == 'near':
            dx, dy = sorted((abs(cx - ux), abs(cy - uy)))
            v = (dy * 65536 + dx * 26870) >> 16 if metric else 0  # Painter.approximateDistance, majorWeight/minorWeight
            if bd is None or v < bd: best, bd = c, v
        else:
            v = abs(cx - ux) if mode[1] < 2 else abs(cy - uy)
            if bd is None or v > bd: best, bd = c, v
    return best


def navigable(stars, path, visible):
    # Painter.findNeighbor/moveCursor: from path[i] (lastTarget) the cursor must reach path[i+1]
    for metric in (0, 1):
        for i in range(len(path) - 1):
            last = path[i]
            locked_adj = {path[i - 1]} if i > 0 else set()
            seen, q = {last}, [last]
            while q:
                cur = q.pop()
                for d in range(4):
                    t = near(stars, visible, cur, last, locked_adj, ('near', d), metric)
                    if t < 0:
                        t = near(stars, visible, cur, last, locked_adj, ('far', d ^ 1), metric)
                    if t >= 0 and t not in seen:
                        seen.add(t); q.append(t)
            if path[i + 1] not in seen:
                return False
    return True


def make_constellation(length, decoys):
    while True:
        pts = [(rng.randint(0, 12), rng.randint(0, 11))]
        while len(pts) < length:
            x, y = pts[-1]
            nx, ny = x + rng.randint(-4, 4), y + rng.randint(-4, 4)
            if 0 <= nx <= 12 and 0 <= ny <= 11 and 2 <= max(abs(nx - x), abs(ny - y)) and \
                    all(max(abs(nx - px), abs(ny - py)) >= 2 for px, py in pts):
                pts.append((nx, ny))
            elif rng.random() < 0.02:
                break
        if len(pts) < length:
            continue
        extra = []
        for _ in range(200):
            if len(extra) == decoys:
                break
            p = (rng.randint(0, 12), rng.randint(0, 11))
            if all(max(abs(p[0] - a), abs(p[1] - b)) >= 2 for a, b in pts + extra):
                extra.append(p)
        if len(extra) < decoys:
            continue
        stars = sorted(pts + extra)  # index order follows column order, as Painter.findNearestInDirection expects
        path = [stars.index(p) for p in pts]
        everyone = list(range(len(stars)))
        if navigable(stars, path, sorted(path)) and navigable(stars, path, everyone) and \
                all(navigable(stars, path, sorted(set(path) | {stars.index(p) for p in rng.sample(extra, k)}))
                    for k in range(1, decoys)):
            return stars, path


const = []
for length in range(4, 13):
    for _ in range(4):
        const.append(make_constellation(length, 6))
assert all(any(len(p) == e + 1 for _, p in const) for e in edges)  # a pool for every wanted length

# ---------------------------------------------------------------- write
os.makedirs(OUT, exist_ok=True)
with open(os.path.join(OUT, 'levels.dat'), 'wb') as f:
    f.write(data)
with open(os.path.join(OUT, 'mazes.dat'), 'wb') as f:
    f.write(bytes([len(mazes)]) + b''.join(r for _, r in mazes))
with open(os.path.join(OUT, 'constellations.dat'), 'wb') as f:
    f.write(bytes([len(const)]))
    for (stars, path), name in zip(const, NAMES):
        f.write(name.encode('ascii') + b'\0' + bytes([len(stars)]) + bytes(x << 4 | y for x, y in stars)
                + bytes([len(path)]) + bytes(path))
print('levels.dat %d bytes; %d mazes (moves %s); %d constellations (paths %s)' % (
    len(data), len(mazes), [k for k, _ in mazes], len(const), sorted({len(p) for _, p in const})))
