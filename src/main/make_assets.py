#!/usr/bin/env python3
"""Writes the assets the start reads, in their plainest working form: a (program bytes for the
stand-in VM), t (the index file; entry 1 holds the JPEG tables), v (the boot resource: attribute
string, directory, and entries 2-4, the splash logo and the empty and full progress bars as raw 'R'
images) and resources (key=value lines). Run from src/main: python3 make_assets.py"""
import math, struct

def index_file(entries):
    n = len(entries)
    offs = [0]
    for e in entries:
        offs.append(offs[-1] + len(e))
    # Entry i starts at 4*i + 8 + T[i] and is T[i+1] + 4 - T[i] bytes long.
    t = [4 * n - 4 - 4 * i + offs[i] for i in range(n + 1)]
    return b''.join(struct.pack('>i', x) for x in t) + b''.join(entries)

def deltas(values):
    out, prev = b'', 0
    for v in values:
        out += struct.pack('>h', v - prev)
        prev = v
    return out

natural = [0, 1, 8, 16, 9, 2, 3, 10, 17, 24, 32, 25, 18, 11, 4, 5, 12, 19, 26, 33, 40, 48, 41, 34, 27,
           20, 13, 6, 7, 14, 21, 28, 35, 42, 49, 56, 57, 50, 43, 36, 29, 22, 15, 23, 30, 37, 44, 51, 58,
           59, 52, 45, 38, 31, 39, 46, 53, 60, 61, 54, 47, 55, 62, 63]
zigzag = [natural.index(i) for i in range(64)]
# Scale factors of the AAN inverse DCT, in units of 1/256: jayConstMul keeps 8 fraction bits and
# transform drops 8 + 3 bits.
aan = [1.0, 1.387039845, 1.306562965, 1.175875602, 1.0, 0.785694958, 0.541196100, 0.275899379]
idct = [int(round(aan[r] * aan[c] * 256)) for r in range(8) for c in range(8)]
tables = (deltas([min(255, max(0, i - 256)) for i in range(768)])
          + deltas([int(round(1.402 * (i - 128))) for i in range(256)])
          + deltas([int(round(1.772 * (i - 128))) for i in range(256)])
          + deltas(zigzag) + deltas(idct))

def raw_image(w, h, argb):
    return b'R' + bytes([w, h]) + struct.pack('>I', argb) * (w * h)

def boot_resource(attributes, entries):
    attr = attributes.encode('utf-8')
    out = struct.pack('>H', len(attr)) + attr + struct.pack('>H', len(entries))
    out += b''.join(struct.pack('>hi', 0, len(e)) for e in entries)
    return out + b''.join(entries)

open('assets/a', 'wb').write(b'program placeholder for the stand-in VM\n')
open('assets/t', 'wb').write(index_file([b'', tables]))
open('assets/v', 'wb').write(boot_resource('locale=en\nresolution=hvga', [
    b'', b'',
    raw_image(64, 32, 0xFF2060C0),   # logo: blue
    raw_image(8, 8, 0xFF808080),     # empty bar: grey
    raw_image(8, 8, 0xFF20A040)]))   # full bar: green
open('assets/resources', 'w').write('server-url=http://proxy.example/resource\n')
