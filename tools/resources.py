#!/usr/bin/env python3
"""Writes the game's data files into src/main/resources in the layouts that its readers take.

The art is a placeholder: one sheet of flat-coloured 12 px cells (/000.png) that every sprite
shares, a blank splash, and silent sounds. Run it after changing the tables below:

    python3 tools/resources.py
"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources")


def b(*v):
    return struct.pack(">%db" % len(v), *v)


def ub(*v):
    return struct.pack(">%dB" % len(v), *v)


def s(*v):
    return struct.pack(">%dh" % len(v), *v)


def i(*v):
    return struct.pack(">%di" % len(v), *v)


def write(name, data):
    path = os.path.join(OUT, name.lstrip("/"))
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, "wb") as f:
        f.write(data)


# ---------------------------------------------------------------- images

def png(width, height, pixel):
    """A PNG (RGBA) whose pixel (x, y) has the colour pixel(x, y) = 0xAARRGGBB."""
    rows = b""
    for y in range(height):
        row = bytearray([0])
        for x in range(width):
            c = pixel(x, y)
            row += bytes(((c >> 16) & 255, (c >> 8) & 255, c & 255, (c >> 24) & 255))
        rows += bytes(row)

    def chunk(kind, body):
        return struct.pack(">I", len(body)) + kind + body + struct.pack(">I", zlib.crc32(kind + body) & 0xFFFFFFFF)

    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 6, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(rows)) + chunk(b"IEND", b""))


CELL = 12
# the sheet's cells, (column, row): flat colours standing in for the art
SHEET = {
    (0, 0): 0xFF202830,  # floor
    (1, 0): 0xFF8890A0,  # wall
    (2, 0): 0xFF3070FF,  # the player
    (3, 0): 0xFFE03030,  # a monster
    (4, 0): 0xFFE0C020,  # a chest, a loot bag
    (5, 0): 0xFF905020,  # a door
    (6, 0): 0xFF30C050,  # a terminal
    (7, 0): 0xFFF0F0F0,  # stairs, the exit
    (8, 0): 0xFFFF9000,  # a shot, an effect
    (9, 0): 0xFF606878,  # menu frames and buttons
    (10, 0): 0xFFB0B8C8,  # menu highlights, HUD bars
}


CLEAR = (14, 7)  # a transparent cell


def sheet_pixel(x, y):
    if (x // CELL, y // CELL) == CLEAR:
        return 0
    return SHEET.get((x // CELL, y // CELL), 0xFF404850)


# ---------------------------------------------------------------- strings

def lng(strings):
    """A string table: two ignored bytes, encoding 0 (ASCII), u16LE count, (count+1) u16LE offsets, the text."""
    count = max(strings) + 1 if strings else 0
    texts = [strings.get(n, "").encode("ascii") for n in range(count)]
    offsets, at = [], 0
    for t in texts:
        offsets.append(at)
        at += len(t)
    offsets.append(at)
    return bytes((0, 0, 0)) + struct.pack("<H", count) + struct.pack("<%dH" % len(offsets), *offsets) + b"".join(texts)


def sid(group, index):
    return group << 16 | index


def numbered(first, text, count):
    return dict((first + k, text % k) for k in range(1, count + 1))


MAIN, GAME, HELP, SMALL, STORY, TUTORIAL = 0, 1, 2, 4, 5, 6

STRINGS = {
    MAIN: {
        0: "HG", 1: "0", 2: "1", 3: "2", 4: "3", 5: "4", 6: "5", 7: "6", 8: "7", 9: "8", 10: "9",
        11: "#", 12: "*", 14: "Keys", 15: "Back", 19: "Items", 20: "Weapons", 23: "Autosave", 24: "Saved game",
        25: "More games", 27: "A saved game exists. Start a new game?", 33: "Loading", 36: "Game saved",
        37: "Save before quitting?", 48: "Paused", 49: "Press",
        50: "New game", 51: "Tutorial", 52: "Continue", 53: "Options", 54: "Help", 55: "About", 56: "Exit",
        57: "Enable sound?", 58: "Yes", 59: "No", 60: "Sound on", 61: "Sound off", 62: "Vibration",
        63: "Volume", 64: "Resume", 65: "Save", 66: "Character", 67: "Quit", 68: "Controls",
        69: "HG", 70: "An action game.", 71: "Version", 72: "OK", 73: "Music and sounds", 74: "Music only",
        75: "Sound off", 76: "Music volume", 77: "Effects volume", 78: "Cancel",
    },
    GAME: {6: "Turrets off", 7: "Open the {name} doors", 8: "Read the log", 9: "Read the job", 10: "Hack",
           11: "Special", 14: "The turrets are off.", 15: "Terminal", 42: "Log", 43: "Job", 44: "Terminal",
           45: "Reward", 46: "Alarm", 47: "Orders",
           120: "Medkit", 97: "You cannot carry more.", 41: "You have fallen. Load the last save?", 50: "Pistol", 51: "Blade", 52: "Grenades", 53: "Ray gun",
           123: "Grenade pack", 124: "Shield cell", 125: "Nothing more is stored here.", 12: "Leave", 13: "The end",
           121: "You found the way out of the dungeons.",
           32: "The {name} key is needed.", 33: "{name} unlocked.",
           85: "Strength", 86: "Agility", 87: "Endurance", 88: "Vitality", 89: "Perception", 90: "Intellect",
           91: "Willpower", **numbered(16, "Sector %d", 15), **numbered(100, "Sector %d key", 15), 93: "novice", 94: "adept", 95: "master", 96: "legend",
           78: "Take the stairs?", 122: "Training yard", 98: "Dungeon one", 99: "Dungeon two"},
    HELP: {
        0: "Explore the dungeons, fight the monsters, open the chests and doors, and hack the terminals.",
        14: "Fire", 16: "Down", 17: "Left", 18: "Right", 19: "Up", 20: "Left soft key", 21: "Right soft key",
        27: "attack", 28: "use the selected item", 29: "pause", 30: "open", 31: "items", 32: "weapons",
        33: "reload", 34: "hack", 36: "use", 37: "talk", 38: "game menu", 39: "move left", 40: "move right",
        41: "move down", 42: "move up", 43: "guard",
    },
    SMALL: {},
    STORY: dict([(23 + d, "Log of dungeon %d: the lower floors are sealed." % (d + 1)) for d in range(2)]
                + [(70 + d, "Job in dungeon %d: find the way down." % (d + 1)) for d in range(2)]
                + [(53 + n, "Reward %d" % n) for n in range(21)]),
    TUTORIAL: {0: "Reach the stairs.", 1: "Learn to move, fight and open things.", 2: "Tutorial",
               3: "Walk with the arrows. Fire opens, talks and attacks.",
               4: "The stairs in the far corner lead down to the dungeons.", 5: "Guide",
               6: "Shall I show you the way to the stairs?", 7: "Go below the long wall, then right.",
               8: "Then find them yourself."},
}


# ---------------------------------------------------------------- graphics definitions: /gt, /c, /f

def chunk(ident, body):
    return s(ident, len(body) & 0x7FFF) + body


A_MONSTER, A_DOOR, A_DOOR_OPEN, A_ALERT = 2, 4, 7, 8
SPRITES = 220
FRAMES = 572
ANIMATIONS = 305


def sprite_table():
    """IT: sprite 0 is the sheet; the sprites the code draws share its image with a grid of 12 px cells."""
    shared = set(range(1, 11)) | set(range(141, 159)) | set(range(160, 177)) | {178, 179, 180} \
        | set(range(182, 190)) | {191, 219}
    out = s(SPRITES)
    for n in range(SPRITES):
        if n == 0:
            # m 0, png, 15 x 8 cells, anchor TOP|LEFT, no offset, kept loaded (group 16)
            out += b(0, 0) + ub(0xF8) + b(20) + s(0, 0, 16)
        elif n in shared:
            grid = 0xFC if n == 174 else 0xF8
            anchor = 36 if n == 160 else 20  # the soft-key icons stand on the bottom edge
            # m 1: the image of sprite 0 with its own grid
            out += b(1, 0) + ub(grid) + b(anchor) + s(0, 0, 16) + s(0) + b(0)
        else:
            out += b(-1)
    return out


def cell(column, row, width=CELL, height=CELL, dx=0, dy=0):
    """A frame cut from the sheet: part of the cell (column, row), drawn at an offset."""
    return (column * CELL, row * CELL, width, height, dx, dy)


RED, BLUE, ORANGE, GREY, LIGHT = (3, 0), (2, 0), (8, 0), (9, 0), (10, 0)
# the HUD's frames (0x4000 | index): panels, health bar, stamina pulse, weapon, ammunition, effects, reload
HUD = {}
HUD.update({529: cell(*GREY, width=14, height=14, dx=-14)})                      # 16913 right panel
HUD.update({530 + n: cell(*GREY, width=20, height=10, dx=-20, dy=22 - 10 * n) for n in range(2)})  # ammunition
HUD.update({532: cell(*RED, width=2, height=4), 533: cell(*RED, width=2, height=4),
            534: cell(*RED, width=1, height=4)})                                 # 16916-16918 health
HUD.update({535 + n: cell(*BLUE, width=4, height=4, dx=20, dy=4) for n in range(5)})  # 16919-16923 stamina
HUD.update({542 + n: cell(*ORANGE, width=10, height=10, dx=-12, dy=2) for n in range(8)})  # weapons
HUD.update({550 + n: cell(*LIGHT, width=8, height=4, dx=-19, dy=25) for n in range(8)})  # ammunition kinds
HUD.update({560 + n: cell(*(LIGHT if n % 2 else ORANGE), width=10 if n % 2 == 0 else 2, height=10,
                          dx=-12 if n % 2 == 0 else -2, dy=16) for n in range(10)})  # effects: icon, bar
HUD.update({570: cell(*GREY, width=20, height=4, dx=-10, dy=-14),
            571: cell(*ORANGE, width=20, height=4, dx=-10, dy=-14)})              # 16954-16955 reload


def frame_table():
    """FT: the HUD's frames; every other frame is the transparent cell."""
    out = s(FRAMES)
    for n in range(FRAMES):
        x, y, w, h, dx, dy = HUD.get(n, (CLEAR[0], CLEAR[1], 0, 0, 0, 0))
        out += s(x, y, w, h, dx, dy) + b(0)
    return out


def animation(duration, nxt, *frames):
    return s(len(frames), duration, nxt, *frames)


def animations():
    """AN: 0 shows the floor cell, 1-6 the cells of the player, monster, chest, door, terminal and stairs,
    7 an opened door (the floor, once), 8 a monster that notices the player (once);
    the effect animations 280-304 show the effect cell."""
    out = s(ANIMATIONS)
    for n in range(ANIMATIONS):
        if n <= 6:
            out += animation(-1, n, n + 1 if n else 0)
        elif n == A_DOOR_OPEN:
            out += animation(100, -1, 0)
        elif n == A_ALERT:
            out += animation(100, -1, 3)
        elif 280 <= n <= 296:
            out += animation(300, -1, 8)
        elif n >= 297:
            out += animation(100, n, 8)
        else:
            out += animation(-1, n, 0)
    return out


def colours():
    """CO: the int constants the code reads with getInt (colours)."""
    co = [0x000000] * 37
    co[0] = 0x000000            # splash background
    co[5], co[6] = 0xD0D8E0, 0x000000    # main-menu entries, their shadow
    co[7], co[8] = 0xFFE080, 0x000000    # the chosen entry
    co[9], co[10] = 0x101820, 0x202830   # menu and dialog backgrounds
    co[12], co[13] = 0xFFFFFF, 0x404040  # title text, its shadow
    co[14] = 0x8090A0
    co[16], co[17] = 0x6878A0, 0x000000  # text (on dark menus and on the white automap), its outline
    co[19], co[20] = 0xFFE080, 0x303030  # highlighted text
    co[22], co[23], co[24] = 0xC0C8D0, 0x606870, 0x304050
    co[25], co[26] = 0x30C050, 0xE03030
    co[30], co[31] = 0xFFFF80, 0x806000  # picked-up item text
    co[32], co[33] = 0x000000, 0xFFFFFF  # full-screen text
    co[34], co[35], co[36] = 0xFFFFFF, 0x202020, 0x303848
    return s(len(co)) + i(*co)


def fonts():
    """FN: fonts 0-2, the phone's default font, measured by the code."""
    return s(3) + (b(-1, 0, 0, 0, -1)) * 3


def graphics_file(*chunks):
    return s(0x4754, 0x0501) + b"".join(chunks) + s(-1)


# ---------------------------------------------------------------- sounds: /st and silent files

def wav(samples=800):
    data = bytes([128]) * samples
    fmt = struct.pack("<HHIIHH", 1, 1, 8000, 8000, 1, 8)
    return (b"RIFF" + struct.pack("<I", 36 + len(data)) + b"WAVE" + b"fmt " + struct.pack("<I", 16) + fmt
            + b"data" + struct.pack("<I", len(data)) + data)


# id: (flags, group, next, volume setting); every sound is a silent WAV (format 6)
SOUNDS = {
    0: (0x10, 1, -1, 4),    # menu music (group 1)
    19: (0x00, 2, -1, 5),   # effects
    20: (0x00, 2, -1, 5),
    21: (0x00, 2, -1, 5),   # slider preview
    29: (0x00, 2, -1, 5),
    30: (0x00, 2, -1, 5),   # alarm
    33: (0x00, 2, -1, 5),
    1: (0x10, 3, -1, 4),    # level music (group 3)
    2: (0x10, 7, -1, 4),    # level music (groups 7, 8)
    3: (0x10, 8, -1, 4),
    4: (0x10, 9, -1, 4),
}


def sound_table():
    count = max(SOUNDS) + 1
    out = s(count)
    for n in range(count):
        if n not in SOUNDS:
            out += b(-1)
            continue
        flags, group, nxt, volume = SOUNDS[n]
        out += b(flags, 6, 0, group, nxt) + i(0) + b(volume, -1)
    return out


# ---------------------------------------------------------------- menus: /mt

def item(kind, *fields):
    return b(3 + len(fields)) + ub(kind) + i(*fields)


def screen(kind, *items):
    return b(kind, len(items)) + b"".join(items)


ACTION_MENU = 0x4000  # | screen: open that screen in the current menu


def menus():
    m = MAIN << 16
    screens = {
        # 0: help
        0: screen(1, item(102, sid(HELP, 0), 20), item(202, m | 68, ACTION_MENU | 40, 0), item(2, 4101, 1)),
        # 38: the main menu
        38: screen(1,
                   item(202, m | 50, 3, 0), item(202, m | 51, 3, 1), item(202, m | 52, ACTION_MENU | 42, 0),
                   item(202, m | 53, ACTION_MENU | 43, 0), item(202, m | 54, 14, 0),
                   item(202, m | 55, ACTION_MENU | 45, 0), item(202, m | 56, 4100, 0)),
        # 39: the sound prompt at start
        39: screen(1, item(101, m | 57, 17), item(202, m | 58, 18, 0), item(202, m | 59, 19, 0)),
        # 40: controls
        40: screen(1, *[item(104, row, 20, keys) for row, keys in
                        ((0, 6), (1, 2), (2, 3), (3, 4), (4, 5), (5, 7), (6, 8), (7, 9), (8, 10), (9, 21),
                         (10, 22), (11, 1))], item(2, 4101, 1)),
        # 43: options: sound mode (settings 3 all, 1 music only, 2 off), vibration (6), volumes (4, 5)
        43: screen(1,
                   item(204, m | 73, 1, 3, 0), item(204, m | 74, 1, 1, 0), item(204, m | 75, 1, 2, 0),
                   item(204, m | 62, 0, 6, 0),
                   item(101, m | 76, 17), item(205, 0, 100, 0, 4, 10, 0),
                   item(101, m | 77, 17), item(205, 0, 100, 0, 5, 10, 0),
                   item(1, 4098, 0), item(2, 4099, 1)),
        # 41: the in-game menu
        41: screen(1, item(206, m | 64, 0x3000, 0), item(206, m | 65, 13, 0), item(206, m | 66, ACTION_MENU | 47, 0),
                   item(206, m | 53, ACTION_MENU | 43, 0), item(206, m | 54, 14, 0), item(206, m | 67, 11, 0),
                   item(2, 0x3000, 1)),
        # 42: saved games (the code inserts one entry per save)
        42: screen(1, item(206, m | 15, 4101, 0), item(2, 4101, 1)),
        # 45: about (the code inserts the year and the version)
        45: screen(1, item(103, m | 69, 17), item(101, m | 70, 17), item(101, m | 71, 17), item(2, 4101, 1)),
    }
    out = b(48)
    for n in range(48):
        out += screens.get(n, screen(1))
    return out


# ---------------------------------------------------------------- "more games": /mi and /mg

def utf(text):
    return s(len(text)) + text.encode("ascii")


GAMES = [("Game one", "http://localhost/hg/game1", "The first game of the catalogue."),
         ("Game two", "http://localhost/hg/game2", "The second game of the catalogue.")]


def more_games():
    """Type 2: the list of games, no extra links, then the palette (background, text, menu background)."""
    out = utf("More games") + b"2" + ub(len(GAMES))
    for name, url, text in GAMES:
        out += utf(name) + utf(url) + utf(text)
    return out + ub(0) + i(0x101820, 0xFFFFFF, 0x202830, 0, 0, 0)


# ---------------------------------------------------------------- game tables: /dt

def game_tables():
    out = b""
    # readEntityData: object keys, item categories, items
    out += s(0)
    out += s(1) + b(0, 0, 0, 0, 0, 0, 0)
    out += s(0) + s(len(ITEMS)) + b"".join(ITEMS)
    # readUnitTypes: skills; skill 0 also gives the alarm's length ([14], 30 s) and reach ([17], 8 tiles)
    out += s(0) + s(1)
    out += s(0) + i(sid(GAME, 46), 0) + s(10, 0) + b(0, 1, 0, 0, 0, 0, 0, 0, 0) + s(0) + ub(0, 0) + s(0) + s(30) + b(8, 50, 50)
    # readGlobalEntities
    out += b(0)
    # readUnitStats: weapons {name, icon, type, ?, duration, damage type, min, max, min range, max range,
    # speed, ammo, reload, animation, sound}
    out += s(0) + s(4)
    # 0: a missile weapon, 1: a blade (the code has the player's attack table for weapon 1, not for 0; an
    # attack hits when its duration has run down to the length of that table's animation, 300 ms without,
    # as for monsters)
    out += i(sid(GAME, 50)) + s(0) + b(2, 0) + s(600) + b(0, 3, 6, 0, 6) + ub(192) + b(0) + s(0, 0) + b(-1)
    out += i(sid(GAME, 51)) + s(1) + b(0, 0) + s(600) + b(0, 5, 10, 0, 2) + ub(0) + b(0) + s(0, 0) + b(-1)
    # 2: grenades, lobbed, three to a pack (the spare packs reload in 1 s), 3: a ray gun
    out += i(sid(GAME, 52)) + s(2) + b(3, 0) + s(600) + b(0, 8, 12, 0, 5) + ub(0) + b(3) + s(1000, 0) + b(-1)
    out += i(sid(GAME, 53)) + s(3) + b(4, 0) + s(600) + b(0, 4, 8, 0, 6) + ub(0) + b(0) + s(0, 0) + b(-1)
    # entity types
    out += s(0)
    # the code has attack tables of its own for types 1, 6 and 7, gives a hacked terminal type 11, an alarmed
    # one type 12 and a unit that raised the alarm type 13, and treats 17-19 as turrets, so there are 20 types
    types = ([entity_type(-1, -1)] + [entity_type(10, n) for n in range(1, 7)] + [entity_type(10, 3)]
             + [entity_type(10, 0)] * 3 + [entity_type(10, 0), entity_type(10, 3)] + [entity_type(10, 0)] * 7)
    # a door shows its closed animation while closed (phases 1, 24), the opened one, which ends, once it
    # opens (phases 3, then 0)
    # a monster's phases 2 and 3 last as long as their animation, so theirs ends
    types[T_MONSTER] = entity_type(10, A_MONSTER, frames=[0x0F00],
                                   rows=[(0, 0xFFFF & ~(1 << 2 | 1 << 3), A_MONSTER), (0, 1 << 2 | 1 << 3, A_ALERT)])
    types[T_TURRET] = types[T_MONSTER]
    types[T_DOOR] = entity_type(10, A_DOOR, frames=[0x0F00], rows=[(0, 1 << 1 | 1 << 8, A_DOOR), (0, 1 << 0 | 1 << 3, A_DOOR_OPEN)])
    out += s(len(types)) + b"".join(types)
    # scripts: 0 the stairs prompt, 1 the end text and the game completed, 2 and 3 the tutorial's texts,
    # 4 the medkit's healing, 5 the shield cell's shield, 6 the guide's question, 7 a terminal's special entry
    out += s(0)
    scripts = [ub(99), message(sid(GAME, 13), sid(GAME, 121)) + ub(95, 0), message(sid(TUTORIAL, 2), sid(TUTORIAL, 3)),
               message(sid(TUTORIAL, 2), sid(TUTORIAL, 4)),
               # the player's hit points + 20 (opcodes 115 push hp, 5 push a short, 17/1 add, 116 set hp)
               ub(115, 0) + ub(5) + s(20) + ub(17, 1) + ub(116, 0),
               # 5: the shield effect (3) for 10 s (opcode 123)
               ub(123, 3) + s(10),
               # 6: the tutorial's guide asks (82, yes pushes 1); no (0) jumps (25) to the other answer
               ub(82) + int24(sid(TUTORIAL, 5)) + int24(sid(TUTORIAL, 6)) + ub(25) + s(20)
               + message(sid(TUTORIAL, 5), sid(TUTORIAL, 7)) + ub(23) + s(27) + message(sid(TUTORIAL, 5), sid(TUTORIAL, 8)),
               # 7: a terminal's special entry
               message(sid(GAME, 11), sid(GAME, 125))]
    out += s(len(scripts)) + b"".join(s(len(x)) + x for x in scripts)
    return out


S_STAIRS, S_COMPLETED, S_TUTORIAL_START, S_TUTORIAL_HINT, S_HEAL, S_SHIELD, S_GUIDE, S_SPECIAL = 0, 1, 2, 3, 4, 5, 6, 7


def item_row(name, kind, parameter, icon=(4, 0), slot=-1, category=0, flags=0):
    """An item: name, text, the menu / ground / HUD / soft-key icons (sprite, frame), equipment order,
    slot, class (2 key, 3 used at once, 5 weapon, 6 ammunition, else carried), category bit, flags
    (1 stacks, 8 quick use, 16 used up, 0x40 unique) and its parameter (script, weapon, key or skill).
    Taking an item plays its category's sound, so every item has a category."""
    sprite, frame = 10, icon[0] | icon[1] << 4
    return i(name, 0) + s(sprite, frame) * 4 + s(-1) + b(slot, kind, category, flags) + s(parameter)


REGIONS = 15  # the maze builder numbers regions 1-15 at random
# items 0-14: the keys of the regions' doors (key id = region)
ITEMS = [item_row(sid(GAME, 100 + k), 2, k, flags=0x40) for k in range(1, REGIONS + 1)]
# item 15: a medkit, carried in stacks, used from the quick grid, used up; its script heals
I_MEDKIT = len(ITEMS)
ITEMS.append(item_row(sid(GAME, 120), 0, S_HEAL, icon=(3, 0), slot=0, category=0, flags=1 | 8 | 16))
# items 16-18: the grenades and the ray gun (weapons 2 and 3), a pack of three grenades (ammunition)
I_GRENADES, I_RAY_GUN, I_GRENADE_PACK = 16, 17, 18
ITEMS += [item_row(sid(GAME, 52), 5, 2, icon=(8, 0)), item_row(sid(GAME, 53), 5, 3, icon=(8, 0)),
          item_row(sid(GAME, 123), 6, 2, icon=(8, 0))]
# item 19: a shield cell, used from the quick grid like the medkit; its script shields the player
ITEMS.append(item_row(sid(GAME, 124), 0, S_SHIELD, icon=(8, 0), slot=1, flags=1 | 8 | 16))


def int24(v):
    return struct.pack(">i", v)[1:]


def message(title, text):
    """Script opcode 81: a message box (title, text); the script waits until it is closed."""
    return ub(81) + int24(title) + int24(text)


def entity_type(sprite, anim, box=(-8, -8, 16, 16), frames=(), rows=()):
    """params[0..15]: 7 shorts (sprite, -, animation, preloaded sprite, extra sprite, hit sprite, hit animation)
    and 9 bytes (box left, top, right, bottom in 1/24 tile, alert, -, -, hurt, death sound); the frame
    slots (slot << 12 | direction mask << 8 | animation index) and the animation rows (match, phase mask,
    the animation in each of the four directions, the sprite)."""
    out = s(sprite, 0, anim, -1, -1, -1, -1) + b(box[0], box[1], box[2], box[3], -1, 0, 0, -1, -1)
    out += b(len(frames)) + b"".join(s(f) for f in frames)
    out += s(8 * len(rows)) + b(len(rows))
    for match, phases, row_anim in rows:
        out += s(match, phases - 0x10000 if phases > 0x7FFF else phases, row_anim, row_anim, row_anim, row_anim) + b(1) + s(sprite)
    return out


# ---------------------------------------------------------------- levels: /do, /dd, /dr, /dp0-2, /dpd

# entity types (index in the /dt type table; 1 is the player, 7 a loot bag)
T_MONSTER, T_CHEST, T_DOOR, T_TERMINAL, T_STAIRS, T_TURRET, T_GUIDE = 2, 3, 4, 5, 6, 17, 14
# object templates (index in /do)
O_MONSTER, O_CHEST, O_STAIRS, O_EXIT, O_TERMINAL, O_ARMOURED, O_TURRET, O_GUIDE = 0, 1, 2, 3, 4, 5, 6, 7
FLOOR, WALL = 0, 1          # tiles: cells of the sheet
BLOCKED = 8                  # tile flag


def section(tag, body):
    return s(tag, len(body)) + body


def template(kind, *sections):
    return b(kind) + b"".join(sections) + s(-1)


def templates():
    # kind 2: a unit that moves, kind 3: one that stays (a turret)
    monster = template(2, section(1, b(T_MONSTER) + ub(0x10 | 0x20 | 0x40 | 4)),
                       # sight 6 tiles, aggression 50 %, xp 10, pause 1000 ms, the blade, attribute 2 = 1 + 1/level
                       section(2, b(6, 50) + s(10, 1000, 2) + s(1) + b(2) + s(1) + b(1) + s(0) + s(0)),
                       # its loot, dropped in a bag when it dies: experience 10, a medkit for sure
                       section(3, b(10, 0, 0, 0) + s(0) + s(1) + b(100) + s(I_MEDKIT) + s(0, 0, 0, 0, 0)))
    # an armoured monster with a pistol: half the damage of type 0 passes its armour (section 6)
    armoured = template(2, section(1, b(T_MONSTER) + ub(0x10 | 0x20 | 0x40 | 4)),
                        section(2, b(6, 50) + s(10, 1000, 1) + s(1) + b(2) + s(1) + b(1) + s(0) + s(0)),
                        section(6, s(1) + b(0, 100, 50)),
                        # its loot: the grenades, a pack of them or the ray gun
                        section(3, b(10, 0, 0, 0) + s(0) + s(3) + b(40) + s(I_GRENADES) + b(30) + s(I_GRENADE_PACK)
                                + b(30) + s(I_RAY_GUN) + s(0, 0, 0, 0, 0)))
    # a turret: it sees 8 tiles and raises the alarm with skill 0
    turret = template(3, section(1, b(T_TURRET) + ub(0x10 | 0x20 | 0x40 | 4)),
                      section(2, b(8, 100) + s(10, 1000, 0) + s(1) + b(2) + s(1) + b(1) + s(1) + b(0, 0, 0, 0, 0) + s(0)))
    chest = template(4, section(1, b(T_CHEST) + ub(2 | 0x10 | 0x20)),
                     # experience, effect chance, x, y, item group, a medkit for sure, tier thresholds
                     section(3, b(1, 0, 0, 0) + s(0) + s(1) + b(100) + s(I_MEDKIT) + s(0, 0, 0, 0, 0)))
    stairs = template(0, section(1, b(T_STAIRS) + ub(2 | 0x10 | 0x20)), section(5, s(1) + b(1, S_STAIRS)))
    exit_ = template(0, section(1, b(T_STAIRS) + ub(2 | 0x10 | 0x20)), section(5, s(1) + b(1, S_COMPLETED)))
    # a terminal: its "special" entry (event mode 10) prints a text
    terminal = template(0, section(1, b(T_TERMINAL) + ub(2 | 0x10 | 0x20)), section(5, s(1) + b(10, S_SPECIAL)))
    # the tutorial's guide: FIRE in front of him (event mode 1) starts his question
    guide = template(0, section(1, b(T_GUIDE) + ub(2 | 0x10 | 0x20)), section(5, s(1) + b(1, S_GUIDE)))
    out = s(0) + s(0)
    rows = [monster, chest, stairs, exit_, terminal, armoured, turret, guide]
    return out + s(len(rows)) + b"".join(s(len(r)) + r for r in rows)


def layers(width, height, ground, overlay, flags):
    """A section's three layers, stored plainly (encoding 0); each argument maps (x, y) to a value."""
    out = b(0) + b"".join(s(ground(x, y)) for y in range(height) for x in range(width))
    out += b(0) + b"".join(s(overlay(x, y)) for y in range(height) for x in range(width))
    return out + b(0) + b"".join(b(flags(x, y)) for y in range(height) for x in range(width))


def tile_section(width, height, ground, overlay, flags, *entities):
    return s(width, height) + b(3) + layers(width, height, ground, overlay, flags) + s(0, len(entities)) + b"".join(entities)


def player_start(x, y):
    return b(1, x, y, 0, 0, 0)


def place(x, y, kind, chance=100):
    return b(3, x, y, 0, 0, 0, kind, chance)


def holder(x, y, kind):
    """Record 4: an object that may be given the key of a region (then it is placed)."""
    return b(4, x, y, 0, 0, 0, kind)


def terminal(x, y, kind, entries, key=0):
    """Record 9: a terminal; the bits of entries (1 log, 2 job, 4 open the doors of key, 8 turrets off,
    16 special) choose its menu's entries."""
    return b(9, x, y, 0, 0, 0, kind, entries, key)


def door(record, x, y, kind, key=0, link=0):
    return b(record, x, y, 0, 0, 0, kind, key, link)


EMPTY = lambda x, y: -1
NONE = lambda x, y: 0

CELL_W = 3  # tiles a grid cell spans: 2 of floor and 1 of wall


def room(entities, width=2, height=2, mask=0):
    """A room template: no tiles of its own (the corner pieces lay the floor), only its objects."""
    body = s(0) + i(0, 0) + s(mask) + s(0) + tile_section(width, height, EMPTY, EMPTY, NONE, *entities)
    return s(len(body)) + body


ROOMS = [
    room([player_start(0, 0)]),                                   # 0: start
    room([place(1, 1, O_STAIRS), terminal(0, 0, O_TERMINAL, 0x1F, 1)]),  # 1: stairs down, a terminal (all entries, key 1)
    room([place(1, 1, O_EXIT)]),                                  # 2: the dungeon's end
    room([place(0, 0, O_CHEST), place(1, 1, O_MONSTER, 60), holder(1, 0, O_CHEST)], mask=1),  # 3: any room
]


def rooms():
    return s(0) + s(len(ROOMS)) + b"".join(ROOMS)


def corner_piece(shape):
    """The 3 x 3 tiles where four grid cells meet: the half-edges (bits 0-3: top, right, bottom, left) and
    the quadrants outside the maze (bits 4-7: top left, top right, bottom left, bottom right) are walls.
    Walls lie on the ground layer; the overlay layer stays empty."""
    walls = set()
    for bit, at in ((0, (1, 0)), (1, (2, 1)), (2, (1, 2)), (3, (0, 1)),
                    (4, (0, 0)), (5, (2, 0)), (6, (0, 2)), (7, (2, 2))):
        if shape & 1 << bit:
            walls.add(at)
    if shape & 0xF:
        walls.add((1, 1))
    body = tile_section(3, 3, lambda x, y: WALL if (x, y) in walls else FLOOR, EMPTY,
                        lambda x, y: BLOCKED if (x, y) in walls else 0)
    return s(5 + len(body)) + ub(shape) + s(shape) + s(1) + body


def pieces(count):
    return s(0) + s(count) + b"".join(corner_piece(shape) for shape in range(count))


def door_prop(side):
    """Opens the wall of a door edge (side 1: right, 2: bottom): one of its two tiles becomes floor with
    a door; the other stays wall."""
    width, height = (1, 2) if side == 1 else (2, 1)
    opened = (0, 1) if side == 1 else (1, 0)
    body = tile_section(width, height, lambda x, y: FLOOR if (x, y) == opened else -1, EMPTY, NONE,
                        door(7 if side == 1 else 6, opened[0], opened[1], T_DOOR))
    return s(6 + len(body)) + s(1) + b(0, side, 0, 0) + body


def door_props():
    return s(0) + s(2) + door_prop(1) + door_prop(2)


def dungeon(name, maze, floors, placements, spawns, regions=1):
    """A dungeon: maze mode, monster level 1, floors, a grid of 4-5 x 4-5 cells, corridor step 3 and turn
    chance 30 %, one dead-end pass, 2 extra rooms of 1 x 1 cells, costs (open, wall, room, distance,
    random) 1/1/1/5/3, the regions (count, smallest size, size that splits), layout section 0."""
    body = i(name) + b(maze, 1, 0, floors, 4, 5, 4, 5, 3, 30, 1, 0, 0, 2, 1, 1, 1, 1, 1, 1, 1, 5, 3,
                       regions, 2, 3) + s(1)
    body += s(len(placements)) + b"".join(b(*p) for p in placements)
    body += s(len(spawns)) + b"".join(b(*r) for r in spawns)
    body += s(0)
    return s(len(body)) + body


def layout_config():
    """Section 0: cells of 3 x 3 tiles, room padding 1, tile sheet sprite 0 for both layers, no sounds."""
    body = b(CELL_W, CELL_W, 1, 1, 0, 0, 0) + i(0, 0, 0)
    return s(0) + s(1) + s(len(body)) + body


def zone(x, y, width, height, script):
    """A trigger area (record 5, kind 0) of width x height tiles that runs the script."""
    return b(5, x, y, 0, 0, 0, 0) + s(width * 128, height * 128, script)


TUTORIAL_SIZE = 30  # map 0 has a 6 x 6 grid of 6-tile cells in the code, so it needs 30 x 30 tiles


def tutorial_map():
    """Map 0: a walled 30 x 30 yard with inner walls, a chest, a monster, a guide, a turret and the stairs down."""
    size = TUTORIAL_SIZE

    def wall(x, y):
        return (x in (0, size - 1) or y in (0, size - 1) or (x == 12 and y < 20) or (y == 20 and 6 < x < 24))

    entities = [player_start(3, 3), zone(2, 2, 4, 4, S_TUTORIAL_HINT), place(8, 8, O_CHEST),
                place(18, 12, O_MONSTER), place(26, 26, O_STAIRS), place(8, 4, O_GUIDE),
                place(20, 16, O_TURRET)]
    body = i(sid(GAME, 122)) + s(1) + b(S_TUTORIAL_START) + s(size, size) + b(3)
    body += layers(size, size, lambda x, y: WALL if wall(x, y) else FLOOR, EMPTY,
                   lambda x, y: BLOCKED if wall(x, y) else 0)
    body += s(0, len(entities)) + b"".join(entities)
    return s(len(body)) + body


def fixed_maps():
    return s(0) + s(1) + tutorial_map() + layout_config()


def dungeons():
    monsters = [(O_MONSTER, 0, 9, 50, 1, 0, 0), (O_ARMOURED, 0, 9, 80, 1, 0, 0)]
    entries = [
        dungeon(sid(GAME, 98), 0, 2, [(0, 0, 0, 0, 9, 1), (1, 0, 0, 0, 9, 2)], monsters),
        dungeon(sid(GAME, 99), 1, 1, [(0, 0, 0, 0, 9, 1), (2, 0, 0, 0, 9, 2)], monsters, regions=3),
    ]
    # then the reward tables: none
    return s(0) + s(len(entries)) + b"".join(entries) + layout_config() + s(0) + s(0)


def main():
    write("/000.png", png(15 * CELL, 8 * CELL, sheet_pixel))
    write("/s0.png", png(64, 32, lambda x, y: 0xFF000000))
    write("/ldf", bytes((0, 1, 2)) + b"EN")
    for group, name in ((MAIN, "MAIN"), (GAME, "GAME"), (HELP, "HELP"), (SMALL, "SMALL"), (STORY, "STORY"),
                        (TUTORIAL, "TUTORIAL")):
        write("/EN.%s.lng" % name, lng(STRINGS[group]))
    write("/gt", graphics_file(chunk(18772, sprite_table()), chunk(18004, frame_table()), chunk(16718, animations())))
    write("/c", graphics_file(chunk(17231, colours())))
    write("/f", graphics_file(chunk(17998, fonts())))
    write("/st", sound_table())
    for n in SOUNDS:
        write("/%02d.wav" % n, wav())
    write("/mt", menus())
    write("/mi", more_games())
    write("/mg/softkeyicons.png", png(6 * 16, 16, lambda x, y: SHEET[(9 + (x // 16) % 2, 0)]))
    write("/mg/mgsplash.png", png(64, 32, lambda x, y: 0xFF000000))
    for n in range(len(GAMES)):
        write("/mg/game%d.png" % (n + 1), png(64, 48, lambda x, y: 0xFF000000))
    write("/dt", game_tables())
    write("/do", templates())
    write("/dd", dungeons())
    write("/dm", fixed_maps())
    write("/dr", rooms())
    write("/dp0", pieces(256))
    write("/dp1", pieces(0))
    write("/dp2", pieces(0))
    write("/dpd", door_props())


if __name__ == "__main__":
    main()
