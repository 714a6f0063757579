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


def sheet_pixel(x, y):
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
    GAME: {},
    HELP: {
        0: "Explore the dungeons, fight the monsters, open the chests and doors, and hack the terminals.",
        14: "Fire", 16: "Down", 17: "Left", 18: "Right", 19: "Up", 20: "Left soft key", 21: "Right soft key",
        27: "attack", 28: "use the selected item", 29: "pause", 30: "open", 31: "items", 32: "weapons",
        33: "reload", 34: "hack", 36: "use", 37: "talk", 38: "game menu", 39: "move left", 40: "move right",
        41: "move down", 42: "move up", 43: "guard",
    },
    SMALL: {},
    STORY: {},
    TUTORIAL: {},
}


# ---------------------------------------------------------------- graphics definitions: /gt, /c, /f

def chunk(ident, body):
    return s(ident, len(body) & 0x7FFF) + body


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
            # m 1: the image of sprite 0 with its own grid
            out += b(1, 0) + ub(grid) + b(20) + s(0, 0, 16) + s(0) + b(0)
        else:
            out += b(-1)
    return out


def frame_table():
    """FT: every frame is a whole cell of its sprite's grid (w == 0)."""
    return s(FRAMES) + (s(0, 0, 0, 0, 0, 0) + b(0)) * FRAMES


def animation(duration, nxt, *frames):
    return s(len(frames), duration, nxt, *frames)


def animations():
    """AN: 0 shows the floor cell; the effect animations 280-304 show the effect cell."""
    out = s(ANIMATIONS)
    for n in range(ANIMATIONS):
        if n == 0:
            out += animation(-1, 0, 0)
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
    co[16], co[17] = 0xFFFFFF, 0x000000  # text, its outline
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
    out += s(1) + b(0, 0, 0, 0, 0)
    out += s(0) + s(0)
    # readUnitTypes: skills
    out += s(0) + s(0)
    # readGlobalEntities
    out += b(0)
    # readUnitStats: weapons {name, icon, type, ?, duration, damage type, min, max, min range, max range,
    # speed, ammo, reload, animation, sound}
    out += s(0) + s(2)
    out += i(sid(GAME, 50)) + s(0) + b(0, 0) + s(300) + b(0, 5, 10, 0, 1) + ub(0) + b(0) + s(0, 0) + b(-1)
    out += i(sid(GAME, 51)) + s(1) + b(2, 0) + s(300) + b(0, 3, 6, 0, 6) + ub(8) + b(0) + s(0, 0) + b(-1)
    # entity types
    out += s(0)
    types = [entity_type(-1, -1)] + [entity_type(10, 0)] * 6
    out += s(len(types)) + b"".join(types)
    # scripts
    out += s(0)
    scripts = []
    out += s(len(scripts)) + b"".join(s(len(x)) + x for x in scripts)
    return out


def entity_type(sprite, anim, box=(-6, -6, 6, 6)):
    """params[0..15]: 7 shorts (sprite, -, animation, preloaded sprite, extra sprite, hit sprite, hit animation)
    and 9 bytes (box left, top, right, bottom in 1/24 tile, alert, -, -, hurt, death sound);
    no frame index, no animation rows."""
    return (s(sprite, 0, anim, -1, -1, -1, -1) + b(box[0] * 2, box[1] * 2, box[2] * 2, box[3] * 2, -1, 0, 0, -1, -1)
            + b(0) + s(0) + b(0))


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


if __name__ == "__main__":
    main()
