#!/usr/bin/env python3
"""Builds the game's resource packs in src/main/resources from the plain sources in data/.

data/packs.txt  the sprite, font and sound segments of each pack (art and sound are blank
                placeholders: flat-colour frames and silent sounds)
data/layouts.txt the 59 screen layouts, written into the /interf pack
data/texts.txt  the texts, written into the /EN text pack; an id the file does not list gets the
                placeholder "T<id>"

A pack is a little-endian int length, then a short segment count and one int offset per segment,
relative to the end of that table, the last one marking the end of the data; then the segments.
Run from the project root: python3 tools/make_packs.py
"""
import os
import re
import struct

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
OUT = os.path.join(ROOT, "src", "main", "resources")


def pack(segments):
    table = struct.pack("<H", len(segments) + 1)
    offset = 0
    for segment in segments:
        table += struct.pack("<I", offset)
        offset += len(segment)
    table += struct.pack("<I", offset)
    body = table + b"".join(segments)
    return struct.pack("<I", len(body)) + body


def groups(words):
    """Frame groups COUNTxWIDTHxHEIGHT:RRGGBB as the FontData segment stores them."""
    data = struct.pack("<H", len(words))
    for word in words:
        size, colour = word.split(":")
        count, width, height = (int(n) for n in size.split("x"))
        data += struct.pack("<HHH", count, width, height) + bytes.fromhex(colour)
    return data


def silent_wav(ms):
    """8 kHz, 8-bit mono PCM holding silence."""
    samples = b"\x80" * (8 * ms)
    fmt = struct.pack("<HHIIHH", 1, 1, 8000, 8000, 1, 8)
    return (b"RIFF" + struct.pack("<I", 36 + len(samples)) + b"WAVE" + b"fmt " + struct.pack("<I", 16) + fmt
            + b"data" + struct.pack("<I", len(samples)) + samples)


def segment(line):
    words = line.split()
    kind = words[0]
    if kind == "sprite":
        return b"\x00" + groups(words[1:])
    if kind == "font":
        metrics = bytes(int(n) for n in words[1:5])
        return b"\x01" + metrics + groups(words[5:])
    if kind == "sound":
        return silent_wav(int(words[1]))
    if kind == "empty":
        return b""
    raise ValueError(line)


def read_lines(name):
    with open(os.path.join(ROOT, "data", name), encoding="utf-8") as source:
        for line in source:
            line = line.split("#", 1)[0].rstrip()
            if line.strip():
                yield line.strip()


def build_packs():
    packs = {}
    current = None
    for line in read_lines("packs.txt"):
        if line.startswith("pack "):
            current = packs.setdefault(line.split()[1], [])
        else:
            repeat = re.match(r"(\d+)\* (.*)", line)
            for _ in range(int(repeat.group(1)) if repeat else 1):
                current.append(segment(repeat.group(2) if repeat else line))
    return {name: pack(segments) for name, segments in packs.items()}


def item(words):
    """One layout record: type, two spare bytes, x, y, a value count and the values."""
    kind = words[0]
    numbers = [int(n, 16) if kind == "b" and i == 4 else int(n) for i, n in enumerate(words[1:])]
    if kind == "s":
        x, y, slot, frame = numbers[:4]
        rest = numbers[4:] + [0, 1, 0][len(numbers) - 4:]
        values = [slot, frame] + rest[:3]
        record_type = 0
    elif kind == "t":
        x, y, width, height = numbers[:4]
        rest = numbers[4:] + [0, 1, 0, -1][len(numbers) - 4:]
        values = [width, height] + rest[:4] + [0]
        record_type = 1
    elif kind == "b":
        x, y, width, height, colour = numbers[:5]
        values = [width, height, colour >> 24 & 255, colour >> 16 & 255, colour >> 8 & 255, colour & 255, 0,
                  numbers[5] if len(numbers) > 5 else 0]
        record_type = 2
    elif kind == "-":
        x, y, values, record_type = 0, 0, [-1, 0, 0, 0, 0], 0
    else:
        raise ValueError(words)
    if record_type == 0:
        values += [0, 0]
    elif record_type == 1:
        values += [0, 0]
    return struct.pack("<BBBhhB", record_type, 0, 0, x, y, len(values)) + b"".join(struct.pack("<h", v) for v in values)


def build_layouts():
    layouts = [[] for _ in range(59)]
    current = None
    for line in read_lines("layouts.txt"):
        words = line.split()
        if words[0] == "layout":
            current = layouts[int(words[1])]
        else:
            repeat = re.match(r"(\d+)\*$", words[0])
            for _ in range(int(repeat.group(1)) if repeat else 1):
                current.append(item(words[1:] if repeat else words))
    return pack([b"".join(records) if records else item(["-"]) for records in layouts])


def build_texts():
    texts = {}
    for line in read_lines("texts.txt"):
        number, _, text = line.partition(":")
        for one in range(int(number.split("-")[0]), int(number.split("-")[-1]) + 1):
            texts[one] = text.strip().replace("\\n", "\n").replace("{id}", str(one))
    last = max(texts)
    data = b""
    offsets = []
    for number in range(last + 1):
        offsets.append(len(data))
        data += texts.get(number, "T%d" % number).encode("utf-8")
    offsets.append(len(data))
    body = struct.pack("<I", len(data)) + data + struct.pack("<I", len(offsets)) + b"".join(struct.pack("<I", o) for o in offsets)
    return pack([body])


def main():
    os.makedirs(OUT, exist_ok=True)
    files = build_packs()
    files["interf"] = build_layouts()
    files["EN"] = build_texts()
    for name, data in files.items():
        with open(os.path.join(OUT, name), "wb") as target:
            target.write(data)


if __name__ == "__main__":
    main()
