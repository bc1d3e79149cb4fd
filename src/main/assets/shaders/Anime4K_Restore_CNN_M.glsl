//!DESC Anime4K Restore_CNN_M (pass-through)
//!HOOK MAIN
//!BIND HOOKED

vec4 hook() {
    return HOOKED_tex(HOOKED_pos);
}
