# Stand-in for the board-recognition ONNX models (can't be had here). Writes the 13 files named in
# recognition/ModelBundle.kt;
# each computes its output from its input with plain ONNX operators (brightness, colour, max/min
# pools), enough for a wood-coloured board with black lines and black/white stones:
#   source.onnx    [1,3,320,320] -> [1,2]    logits (screenshot, photo): share of pixels with
#                                             camera-noise-sized steps to their neighbour.
#   mask_*.onnx    [N,3,S,S] -> [N,S/4,S/4]  logits of "inside the 19x19 grid": thin dark lines
#                                             (black-hat), closed over a cell, pooled by 4.
#                                             S = 320 (screen, photo_alt), 448 (photo, fallback).
#   refine_*.onnx  [4,3,64,64] -> [4,2]      corner offsets in cells: where the outer lines of
#                                             each corner patch cross.
#   global_*.onnx  [1,3,160,160] -> [1,8]    corner offsets in the board warp: zero (the refined
#                                             corners are kept).
#   cls_*.onnx     [N,3,48,48] -> [N,3]      logits (empty, black, white) from the patch centre:
#                                             share of dark pixels, share of bright grey pixels.
# Inputs are named "input": RGB, channel-first, ImageNet-normalised (recognition/Letterbox.kt).
# Usage: /usr/bin/python3 make_models.py OUTPUT_DIR   (needs Debian's python3-onnx)
import os
import sys

from onnx import TensorProto, checker, helper, save

MEAN = [0.485, 0.456, 0.406]
STD = [0.229, 0.224, 0.225]


class Graph:
    def __init__(self, name):
        self.name, self.nodes, self.inits, self.count = name, [], [], 0

    def const(self, values, dims, dtype=TensorProto.FLOAT):
        self.count += 1
        name = "c%d" % self.count
        self.inits.append(helper.make_tensor(name, dtype, dims, values))
        return name

    def ints(self, *values):
        return self.const(list(values), [len(values)], TensorProto.INT64)

    def op(self, kind, *inputs, **attrs):
        self.count += 1
        out = "t%d" % self.count
        self.nodes.append(helper.make_node(kind, list(inputs), [out], **attrs))
        return out

    def save(self, path, out, in_shape, out_shape):
        self.nodes.append(helper.make_node("Identity", [out], ["output"]))
        model = helper.make_model(
            helper.make_graph(
                self.nodes, self.name,
                [helper.make_tensor_value_info("input", TensorProto.FLOAT, in_shape)],
                [helper.make_tensor_value_info("output", TensorProto.FLOAT, out_shape)],
                self.inits),
            opset_imports=[helper.make_opsetid("", 13)], producer_name="make_models.py")
        model.ir_version = 7
        checker.check_model(model)
        save(model, path)

    # --- building blocks -------------------------------------------------------------------------
    def rgb(self):
        """The input back in 0..1 RGB."""
        return self.op("Add", self.op("Mul", "input", self.const(STD, [1, 3, 1, 1])),
                       self.const(MEAN, [1, 3, 1, 1]))

    def gray(self, rgb):
        return self.op("Conv", rgb, self.const([0.299, 0.587, 0.114], [1, 3, 1, 1]))

    def dilate(self, x, k):
        return self.op("MaxPool", x, kernel_shape=[k, k], pads=[k // 2] * 4)

    def erode(self, x, k):
        return self.op("Neg", self.dilate(self.op("Neg", x), k))

    def share(self, flag):
        """Mean over channel and space of a boolean map, kept as [N,1,1,1]."""
        return self.op("ReduceMean", self.op("Cast", flag, to=TensorProto.FLOAT),
                       axes=[1, 2, 3], keepdims=1)

    def zeros_from(self, x, count):
        """[N,count] zeros, tied to the input x ([N,C,H,W], C >= 1)."""
        mean = self.op("ReduceMean", x, axes=[2, 3], keepdims=0)
        first = self.op("Slice", mean, self.ints(0), self.ints(1), self.ints(1))
        return self.op("Tile", self.op("Mul", first, self.const([0.0], [1])), self.ints(1, count))


def source(path):
    g = Graph("source")
    gray = g.gray(g.rgb())
    left = g.op("Slice", gray, g.ints(0), g.ints(319), g.ints(3))
    right = g.op("Slice", gray, g.ints(1), g.ints(320), g.ints(3))
    step = g.op("Abs", g.op("Sub", right, left))
    # Steps of 1..12 grey levels between neighbours: noise of a camera, absent from flat screen art.
    # Counted over the picture only, not its black letterbox padding.
    picture = g.op("Greater", left, g.const([0.5 / 255], [1]))
    noisy = g.op("And", picture, g.op("And", g.op("Greater", step, g.const([0.5 / 255], [1])),
                                      g.op("Less", step, g.const([12.0 / 255], [1]))))
    share = g.op("Div", g.share(noisy), g.op("Add", g.share(picture), g.const([1e-6], [1])))
    photo = g.op("Mul", g.op("Sub", share, g.const([0.3], [1])), g.const([20.0], [1]))
    screen = g.op("Neg", photo)
    out = g.op("Flatten", g.op("Concat", screen, photo, axis=1), axis=1)
    g.save(path, out, [1, 3, 320, 320], [1, 2])


def line_map(g, rgb):
    """[N,1,H,W] 0..1: thin dark strokes (grid lines), not stones."""
    gray = g.gray(rgb)
    # Black-hat: dark strokes thinner than 5 px stand out; stones are wider.
    blackhat = g.op("Sub", g.erode(g.dilate(gray, 5), 5), gray)
    lines = g.op("Clip", g.op("Mul", g.op("Sub", blackhat, g.const([0.1], [1])),
                              g.const([10.0], [1])), g.const([0.0], []), g.const([1.0], []))
    # Drop strokes next to a white stone (its outline) or a black one (its rim).
    tint = g.op("Sub", g.op("Slice", rgb, g.ints(0), g.ints(1), g.ints(1)),
                g.op("Slice", rgb, g.ints(2), g.ints(3), g.ints(1)))
    white = g.op("Cast", g.op("And", g.op("Greater", gray, g.const([0.75], [1])),
                              g.op("Less", tint, g.const([0.15], [1]))), to=TensorProto.FLOAT)
    black = g.erode(g.op("Cast", g.op("Less", gray, g.const([0.25], [1])), to=TensorProto.FLOAT), 5)
    stones = g.op("Max", g.dilate(white, 5), g.dilate(black, 9))
    return g.op("Mul", lines, g.op("Sub", g.const([1.0], [1]), stones))


def mask(path, size):
    g = Graph("mask%d" % size)
    lines = line_map(g, g.rgb())
    # Closing over more than one cell fills the grid between its lines; its edge is the outer line.
    # Beyond the picture's edge counts as no line, so the closing does not run out to that edge.
    k = 21 if size == 320 else 29
    spread = g.op("Pad", g.dilate(lines, k), g.ints(0, 0, k // 2, k // 2, 0, 0, k // 2, k // 2))
    grid = g.op("Neg", g.op("MaxPool", g.op("Neg", spread), kernel_shape=[k, k]))
    # Mask cell i covers input pixels 4i-2..4i+2, so it sits at pixel 4i.
    share = g.op("AveragePool", grid, kernel_shape=[5, 5], strides=[4, 4], pads=[2, 2, 2, 2])
    logits = g.op("Mul", g.op("Sub", share, g.const([0.5], [1])), g.const([16.0], [1]))
    out = g.op("Squeeze", logits, g.ints(1))
    g.save(path, out, ["N", 3, size, size], ["N", size // 4, size // 4])


def outer_line(g, lines):
    """The outer vertical line of a patch whose grid runs right and down from its centre 31.5
    (16 px per cell): the first line from the left within 1.5 cells of the centre that has
    horizontal lines leaving it to the right, fitted over the rows from half a cell above the
    corner down as x = a + b * (y - 31.5). Returns (a - 31.5, b), both [4,1], or zeros when
    there is no such line."""
    f = lambda v: g.const([v], [1])
    # Opening with a 5 px tall bar keeps vertical strokes only.
    column_pool = dict(kernel_shape=[5, 1], pads=[2, 0, 2, 0])
    tall = g.op("MaxPool", g.op("Neg", g.op("MaxPool", g.op("Neg", lines), **column_pool)),
                **column_pool)
    below = g.op("Slice", tall, g.ints(16), g.ints(64), g.ints(2))
    profile = g.op("ReduceMean", below, axes=[2], keepdims=1)
    spread = g.op("Mul", g.op("AveragePool", profile, kernel_shape=[1, 3], pads=[0, 1, 0, 1]),
                  f(3.0))
    window = g.op("Slice", spread, g.ints(8), g.ints(56), g.ints(3))
    # A grid line has horizontal lines leaving it inwards (within 2..12 px, past an edge stone);
    # the board's own edge or a shadow beside the grid has none.
    row_pool = dict(kernel_shape=[1, 5], pads=[0, 2, 0, 2])
    wide = g.op("MaxPool", g.op("Neg", g.op("MaxPool", g.op("Neg", lines), **row_pool)), **row_pool)
    crossing = g.op("ReduceSum", g.op("Slice", wide, g.ints(32), g.ints(64), g.ints(2)),
                    g.ints(2), keepdims=1)
    inwards = g.op("MaxPool", g.op("Pad", crossing, g.ints(0, 0, 0, 0, 0, 0, 0, 10)),
                   kernel_shape=[1, 11])
    leaving = g.op("Slice", inwards, g.ints(10), g.ints(58), g.ints(3))
    flag = g.op("Cast", g.op("And", g.op("Greater", window, f(0.1)),
                             g.op("Greater", leaving, f(0.5))), to=TensorProto.FLOAT)
    found = g.op("ReduceMax", flag, axes=[3], keepdims=1)
    first = g.op("Add", g.op("Cast", g.op("ArgMax", flag, axis=3, keepdims=1),
                             to=TensorProto.FLOAT), f(8.0))
    column = g.const([float(i) for i in range(64)], [1, 1, 1, 64])
    row = g.const([float(i) for i in range(16, 64)], [1, 1, 48, 1])
    # The fit reads the columns first-3 .. first+7: the line, tilted a little, and not the next.
    near = g.op("Cast", g.op("Less", g.op("Abs", g.op("Sub", column, g.op("Add", first, f(2.0)))),
                             f(5.5)), to=TensorProto.FLOAT)
    w = g.op("Mul", below, near)
    total = lambda x: g.op("ReduceSum", x, g.ints(2, 3), keepdims=1)
    n = g.op("Add", total(w), f(1e-6))
    mean = lambda x: g.op("Div", total(g.op("Mul", w, x)), n)
    xm, ym = mean(column), mean(row)
    cov = g.op("Sub", mean(g.op("Mul", column, row)), g.op("Mul", xm, ym))
    var = g.op("Add", g.op("Sub", mean(g.op("Mul", row, row)), g.op("Mul", ym, ym)), f(1e-6))
    slope = g.op("Mul", g.op("Div", cov, var), found)
    at = g.op("Add", xm, g.op("Mul", slope, g.op("Sub", f(31.5), ym)))
    offset = g.op("Mul", g.op("Sub", at, f(31.5)), found)
    return g.op("Reshape", offset, g.ints(4, 1)), g.op("Reshape", slope, g.ints(4, 1))


def refiner(path):
    # Patches come TL, TR, BR, BL, each centred on its corner guess, 16 px per cell. Each is
    # flipped so the grid runs right and down from its corner, then the outer lines are found.
    g = Graph("refiner")
    lines = line_map(g, g.rgb())
    parts = []
    for i in range(4):
        p = g.op("Slice", lines, g.ints(i), g.ints(i + 1), g.ints(0))
        if i in (1, 2):
            p = g.op("Slice", p, g.ints(63), g.ints(-1000), g.ints(3), g.ints(-1))
        if i in (2, 3):
            p = g.op("Slice", p, g.ints(63), g.ints(-1000), g.ints(2), g.ints(-1))
        parts.append(p)
    flipped = g.op("Concat", *parts, axis=0)
    # Vertical line x = 31.5 + a + b (y - 31.5), horizontal y = 31.5 + c + d (x - 31.5): the corner
    # is where they cross.
    a, b = outer_line(g, flipped)
    c, d = outer_line(g, g.op("Transpose", flipped, perm=[0, 1, 3, 2]))
    cells = g.op("Mul", g.op("Sub", g.const([1.0], [1]), g.op("Mul", b, d)), g.const([16.0], [1]))
    x = g.op("Div", g.op("Add", a, g.op("Mul", b, c)), cells)
    y = g.op("Div", g.op("Add", c, g.op("Mul", d, a)), cells)
    dx = g.op("Mul", x, g.const([1.0, -1.0, -1.0, 1.0], [4, 1]))
    dy = g.op("Mul", y, g.const([1.0, 1.0, -1.0, -1.0], [4, 1]))
    g.save(path, g.op("Concat", dx, dy, axis=1), [4, 3, 64, 64], [4, 2])


def global_pose(path):
    # The refiners already put the corners on the outer lines, so the warp needs no change.
    g = Graph("global")
    g.save(path, g.zeros_from("input", 8), [1, 3, 160, 160], [1, 8])


def classifier(path):
    # The middle 16x16 of a patch lies inside a stone on its point; an empty point shows wood and
    # two line pieces there.
    g = Graph("classifier")
    rgb = g.rgb()
    centre = g.op("Slice", rgb, g.ints(16, 16), g.ints(32, 32), g.ints(2, 3))
    value = g.op("ReduceMean", centre, axes=[1], keepdims=1)
    red = g.op("Slice", centre, g.ints(0), g.ints(1), g.ints(1))
    blue = g.op("Slice", centre, g.ints(2), g.ints(3), g.ints(1))
    tint = g.op("Sub", red, blue)
    dark = g.share(g.op("Less", value, g.const([0.3], [1])))
    bright = g.share(g.op("And", g.op("Greater", value, g.const([0.7], [1])),
                          g.op("Less", tint, g.const([0.15], [1]))))
    twenty = g.const([20.0], [1])
    black = g.op("Mul", g.op("Sub", dark, g.const([0.6], [1])), twenty)
    white = g.op("Mul", g.op("Sub", bright, g.const([0.5], [1])), twenty)
    empty = g.op("Mul", dark, g.const([0.0], [1]))
    out = g.op("Flatten", g.op("Concat", empty, black, white, axis=1), axis=1)
    g.save(path, out, ["N", 3, 48, 48], ["N", 3])


def main():
    out_dir = sys.argv[1]
    os.makedirs(out_dir, exist_ok=True)
    at = lambda name: os.path.join(out_dir, name)
    source(at("source.onnx"))
    mask(at("mask_screen.onnx"), 320)
    mask(at("mask_photo.onnx"), 448)
    mask(at("mask_photo_alt.onnx"), 320)
    mask(at("mask_fallback.onnx"), 448)
    refiner(at("refine_screen.onnx"))
    refiner(at("refine_photo.onnx"))
    global_pose(at("global_main.onnx"))
    global_pose(at("global_alt.onnx"))
    for name in ("cls_photo.onnx", "cls_glare.onnx", "cls_screen.onnx", "cls_selector.onnx"):
        classifier(at(name))


if __name__ == "__main__":
    main()
