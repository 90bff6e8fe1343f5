/*
 * Lists the supported metro maps, each with a fixed integer code from getData. The codes do not
 * follow declaration order, so a constant's ordinal differs from its code: TokyoMap has ordinal 1
 * but code 5, and SingaporeMap has ordinal 10 but code 2.
 */
package net.torbeza.tripai.viewModel

enum class MapType
{
    SeoulMap {
        override fun getData(): Int
        {
            return 1
        }
    },
    TokyoMap {
        override fun getData(): Int
        {
            return 5
        }
    },
    OsakaMap {
        override fun getData(): Int
        {
            return 4
        }
    },
    TaipeiMap {
        override fun getData(): Int
        {
            return 3
        }
    },
    HongkongMap {
        override fun getData(): Int
        {
            return 6
        }
    },
    BusanMap {
        override fun getData(): Int
        {
            return 7
        }
    },
    BeijingMap {
        override fun getData(): Int
        {
            return 9
        }
    },
    ShanghaiMap {
        override fun getData(): Int
        {
            return 8
        }
    },
    DaeguMap {
        override fun getData(): Int
        {
            return 10
        }
    },
    BangkokMap {
        override fun getData(): Int
        {
            return 11
        }
    },
    SingaporeMap {
        override fun getData(): Int
        {
            return 2
        }
    },
    KaohsiungMap {
        override fun getData(): Int
        {
            return 12
        }
    };

    // Each constant overrides this, and codes 1 to 12 are each used once.
    open fun getData(): Int
    {
        return 0
    }

    // No constant overrides this, so every map returns 0 here.
    open fun getStringResourceId(): Int
    {
        return 0
    }
}
