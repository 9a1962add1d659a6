# One-off generator of the plain placeholder resources (kept for reference; the output is committed).
import os, zlib, struct
R = os.path.join(os.path.dirname(__file__), '..', 'src', 'main', 'res')
def w(path, text):
    p = os.path.join(R, path); os.makedirs(os.path.dirname(p), exist_ok=True); open(p, 'w').write(text)
def png(path, size, rgb, shape):
    W, H = size; rows = []
    for y in range(H):
        row = b'\x00'
        for x in range(W):
            inside = True
            if shape == 'circle':
                inside = (x - W/2 + .5)**2 + (y - H/2 + .5)**2 <= (min(W, H)/2 - 1)**2
            elif shape == 'bar':
                inside = H*0.4 <= y < H*0.6
            elif shape == 'dot':
                inside = (x - W/2 + .5)**2 + (y - H/2 + .5)**2 <= (min(W, H)/5)**2
            elif shape == 'none':
                inside = False
            row += bytes(rgb) + (b'\xff' if inside else b'\x00')
        rows.append(row)
    raw = zlib.compress(b''.join(rows))
    def chunk(t, d): return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d) & 0xffffffff)
    data = b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', W, H, 8, 6, 0, 0, 0)) + chunk(b'IDAT', raw) + chunk(b'IEND', b'')
    p = os.path.join(R, path); os.makedirs(os.path.dirname(p), exist_ok=True); open(p, 'wb').write(data)
icons = {
 'ic_black_24dp_zenrilin': ((0x6A,0x1B,0x9A),'circle'), 'ic_black_24dp_zenrilin_small': ((0x6A,0x1B,0x9A),'dot'),
 'ic_black_24dp_zenrilin_tiny': ((0x6A,0x1B,0x9A),'bar'), 'ic_black_24dp_empty': ((0,0,0),'none'),
 'ic_notification_button_start': ((0x2E,0x7D,0x32),'circle'), 'ic_notification_button_resume': ((0x00,0x83,0x8F),'circle'),
 'ic_notification_button_pause': ((0xF9,0xA8,0x25),'square'), 'ic_notification_button_stop': ((0xC6,0x28,0x28),'square'),
 'ic_notification_button_recording_list': ((0x15,0x65,0xC0),'bar'), 'ic_notification_button_settings': ((0x54,0x6E,0x7A),'circle'),
 'ic_notification_button_terminate': ((0x4E,0x0D,0x0D),'square'),
 'ic_black_24dp_arrow_upward': ((0x42,0x42,0x42),'bar'), 'ic_black_24dp_folder': ((0xF5,0x7F,0x17),'square'),
 'ic_black_24dp_transparency': ((0x9E,0x9E,0x9E),'dot'), 'ic_black_24dp_mic': ((0x15,0x65,0xC0),'circle'),
 'ic_black_24dp_videocam': ((0xAD,0x14,0x57),'square'),
 'ic_float_button_pause': ((0xF9,0xA8,0x25),'square'), 'ic_float_button_resume': ((0x00,0x83,0x8F),'circle'),
 'ic_float_button_shrink_half': ((0x37,0x47,0x4F),'circle'), 'ic_float_button_shrink_quarter': ((0x37,0x47,0x4F),'dot'),
 'ic_float_button_shrink_line_blue': ((0x15,0x65,0xC0),'bar'), 'ic_float_button_shrink_line_yellow': ((0xF9,0xA8,0x25),'bar'),
 'ic_float_button_shrink_dot': ((0xC6,0x28,0x28),'dot'), 'ic_float_button_shrink_trans': ((0,0,0),'none'),
 'ic_menu_rename': ((0x42,0x42,0x42),'bar'), 'ic_menu_delete': ((0xC6,0x28,0x28),'square'), 'ic_menu_share': ((0x15,0x65,0xC0),'circle'),
 'ic_more': ((0x42,0x42,0x42),'dot'), 'ic_star_filled': ((0xF9,0xA8,0x25),'circle'), 'ic_star_empty': ((0xBD,0xBD,0xBD),'circle'),
}
for n, (c, s) in icons.items(): png('drawable-xhdpi/%s.png' % n, (48, 48), c, s)
png('drawable-nodpi/img_zenrilin_light.png', (256, 256), (0x6A,0x1B,0x9A), 'circle')
png('drawable-nodpi/img_zenrilin_dark.png', (256, 256), (0xCE,0x93,0xD8), 'circle')
