//!DESC Anime4K Upscale_CNN_x2_S (pass-through)
//!HOOK MAIN
//!BIND HOOKED

vec4 hook() {
    return HOOKED_tex(HOOKED_pos);
}
